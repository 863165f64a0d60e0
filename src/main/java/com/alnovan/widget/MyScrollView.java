/*
 * Extends ScrollView with a pull-to-refresh header above its content, and reports scroll positions
 * to a listener. On the first layout, an inflated header is inserted at the top of the
 * LinearLayout child and hidden by a negative top padding equal to its measured height. When the
 * view is at the top, touch handling takes over a downward drag and changes that padding. The
 * header's state (NORMAL, SLIP, LOADING, FINISH, FAIL) decides its arrow, progress bar and tip
 * text. When the finger lifts, checkUpdateView either starts a refresh through the head listener
 * or animates the header with MoveAnimation. The caller ends a refresh with updateFinish, and the
 * header exists only after the first layout.
 */
package com.alnovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnovan.AppData;
import com.alnovan.R;

/*
 * 支持下拉刷新头部的ScrollView，并在滚动时回调滚动位置
 */
public class MyScrollView extends ScrollView {

    /**
     * Only the two-argument constructor exists, so the view is meant to be created from an XML
     * layout. init runs here so that moveValue and the animation exist before any touch.
     */
    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context); //动画控制器
    }

    /**
     * The Y of the last ACTION_DOWN as seen by onInterceptTouchEvent; onTouchEvent measures every
     * drag distance from it.
     */
    private int startY = 0;
    /**
     * The latest pointer Y, overwritten on each intercepted or handled event.
     */
    private int currY = 0;

    private boolean isNeedUpdate; //下拉后是否需要刷新头部

    private boolean isInit;// 标志是否初始化
    private UpdateView updateView;//头部更新提示视图
    private int viewHeight; //存放updateView的高度值
    private MoveAnimation moveAnimation;
    private MyScrollUpdateListener listener;
    private HeadUpdateListener headListener;
    /**
     * Captured on ACTION_DOWN, so a drag that begins while the header is already shown continues
     * from its current padding instead of from fully hidden.
     */
    private int updateViewOffset; //updateview的偏移量
    /**
     * Set once a drag at the top passes moveValue, and kept through later moves until actionUpToDo
     * clears it. Because of this, moving back under the threshold still drives the header.
     */
    private boolean isReadyState; //当前状态处于正在移动中
    /**
     * Equals 30 times AppData.phone_density; for example, 60 pixels when that value is 2.
     */
    private int moveValue; //触发下拉的滑动阈值
    /**
     * True after the header was animated to padding 0 and false after it was animated to
     * -viewHeight; checkUpdateView flips it while loading.
     */
    private boolean isShowState; //是处于显示状态
    private boolean isCanScroll;  //是否已经到达顶部了，可以滚动了
    private boolean viewCanHeadScroll; //此scrollview是否可以下拉更新


    /**
     * Fixes the pull threshold and prepares one reusable 300 ms MoveAnimation with an
     * accelerate-decelerate curve. readyAnimation fills in its start and target later.
     */
    private void init(Context context) {
        this.moveValue = (int) (AppData.phone_density * 30.0);
        moveAnimation = new MoveAnimation();
        moveAnimation.setDuration(300);
        Interpolator movein = AnimationUtils.loadInterpolator(context,
                android.R.anim.accelerate_decelerate_interpolator);
        moveAnimation.setInterpolator(movein);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The header is inserted only on the first layout pass, and the first child must be a
        // LinearLayout or the cast fails.
        if (!isInit) {
            isInit = true;
            updateView = new UpdateView(getContext());
            ((LinearLayout) getChildAt(0)).addView(updateView.getView(), 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Measuring with zero specs (UNSPECIFIED) gives the header's natural height before it
            // has been laid out. A top padding of minus that height pushes it out of sight.
            updateView.getView().measure(0, 0);
            this.viewHeight = updateView.getView().getMeasuredHeight();
            updateView.getView().setPadding(0, -viewHeight, 0, 0);
        }
        // super.onLayout comes after the insertion, so the header is positioned in this same pass.
        super.onLayout(changed, l, t, r, b);
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (null != this.listener) {
            this.listener.onScrolling(t, getHeight());
        }
        // The bottom counts as reached when the visible bottom edge meets the content height. With
        // content 2000 and viewport 800, this holds for every t of 1200 or more, so onScrollUpdate
        // fires again on each further change there.
        if ((t + getHeight()) >= getChildAt(0).getMeasuredHeight()) {
            //到达底部
            if (null != this.listener) {
                this.listener.onScrollUpdate();
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The gesture start is recorded here; onTouchEvent does not handle ACTION_DOWN and
                // reuses these values.
                startY = (int) ev.getY();
                updateViewOffset = updateView.getView().getPaddingTop();
                if (getScrollY() < 10) { //小于10时视为已到达顶部
                    isCanScroll = true;
                } else {
                    isCanScroll = false;
                }
                // A header left in FINISH, FAIL or SLIP goes back to NORMAL on a new touch, while
                // a running refresh keeps its LOADING look.
                if (updateView.getCurrState() != UpdateView.LOADING) {
                    updateView.reSetState();
                }
                isNeedUpdate = false;
                break;
            case MotionEvent.ACTION_MOVE:

                // Checked again on each move because the content may have scrolled since the touch
                // went down.
                if (getScrollY() < 10) { //小于10时视为已到达顶部
                    isCanScroll = true;
                } else {
                    isCanScroll = false;
                }


                currY = (int) ev.getY(); // 当前位置
                // Returning true takes the rest of the gesture from the children so that
                // onTouchEvent receives the moves. Below the threshold, the normal ScrollView
                // decision applies.
                if (viewCanHeadScroll && getScrollY() == 0 && isCanScroll) { //当到达顶部了，又向下滑动了超过了一个滑动控制值，那就开始头部更新事件拦截
                    if (currY - startY > moveValue) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        currY = (int) ev.getY();
        switch (ev.getAction()) {

            case MotionEvent.ACTION_MOVE: {

                if (viewCanHeadScroll && getScrollY() == 0 && isCanScroll) { //当到达顶部了，又向下滑动了超过了一个滑动控制值，那就进入头部移动状态
                    if (currY - startY > moveValue) {
                        isReadyState = true;
                    }
                }
                if (isReadyState) { //当到达顶部时，开始执行移动动画
                    // Only a third of the distance beyond the threshold moves the header. For
                    // example, startY 100, currY 460 and moveValue 60 give 100. With viewHeight
                    // 120 and a hidden header (offset -120), initValue is -20, so the state is
                    // NORMAL. At currY 580, initValue is 20, above 0, so the state is SLIP and a
                    // release will refresh.
                    int moveLength = (currY - startY - moveValue) / 3; //与直接的move值成比例
                    if (moveLength >= -viewHeight) {
                        int initValue = updateViewOffset + moveLength;
                        // While loading, the tip stays as it is, but isNeedUpdate still records
                        // whether the header was pulled fully out; checkUpdateView uses this to
                        // toggle the header.
                        if (updateView.getCurrState() != UpdateView.LOADING) {
                            if (initValue > 0) { //当大于零时，视图全部暴在外面
                                updateView.setState(UpdateView.SLIP);
                                isNeedUpdate = true;
                            } else {
                                updateView.setState(UpdateView.NORMAL);
                                isNeedUpdate = false;
                            }
                        } else { //如果当前的状态是正在加载中
                            if (initValue > 0) {
                                isNeedUpdate = true;
                            } else {
                                isNeedUpdate = false;
                            }
                        }

                        // Never above fully hidden, so the content's top stays in view.
                        updateView.getView().setPadding(0, Math.max(initValue, -viewHeight), 0, 0);
                    } else if (moveLength < -viewHeight) {
                        // Dragging far above the start pins the header fully hidden.
                        updateView.getView().setPadding(0, -viewHeight, 0, 0);
                    }
                    // Consuming the move keeps the ScrollView from scrolling its content while the
                    // header is being pulled.
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                // The lift is reported before the header animation is chosen.
                if (this.listener != null)
                    this.listener.onScrollUpAction();
                //判断执行的动画
                checkUpdateView();
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture always hides the header, even during loading.
                isShowState = false;
                actionUpToDo(-viewHeight);
            }
            break;
            default:
                break;
        }
        // Every event not consumed above, including ACTION_UP and ACTION_CANCEL, still reaches
        // ScrollView for normal scrolling and flinging.
        return super.onTouchEvent(ev);
    }

    /**
     * 设置listener
     *
     * @param listener
     */
    public void setListener(MyScrollUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * 头部更新回调
     *
     * @param headListener
     */
    public void setHeadListener(HeadUpdateListener headListener) {
        // The head listener is called only from checkUpdateView, at the moment a pull starts a
        // refresh.
        this.headListener = headListener;
    }

    /**
     * 设置此scrollview是否可下拉刷新
     *
     * @param canScroll
     */
    public void setViewCanScroll(boolean canScroll) {
        // The flag defaults to false, so pull-to-refresh stays off until this is called with true.
        viewCanHeadScroll = canScroll;
    }

    /**
     * 头部更新事件回调
     */
    public interface HeadUpdateListener {
        void onHeadUpdate();
    }

    /**
     * 底部更新回调
     */
    public interface MyScrollUpdateListener {
        /**
         * 滚动到底部
         */
        void onScrollUpdate();

        /**
         * 正在滚动
         *
         * @param top    当前滚动位置
         * @param offset 视图高度
         */
        void onScrolling(int top, int offset);

        /**
         * 手离开屏幕
         */
        void onScrollUpAction();
    }

    /**
     * 更新的提示view
     */
    class UpdateView {
        /**
         * The root of the inflated update_push_view layout; the ScrollView moves it only through
         * its top padding.
         */
        private View view;
        private TextView tipView;
        private TextView dateView;
        private ImageView imageView;
        private ProgressBar progressBar;
        private Context context;
        private int currState; //记录当前状态

        public UpdateView(Context context) {
            this.context = context;
            // Inflated without a parent; onLayout adds it to the content later.
            view = View.inflate(context, R.layout.update_push_view, null);
            tipView = (TextView) view.findViewById(R.id.tipView);
            imageView = (ImageView) view.findViewById(R.id.imageView1);
            dateView = (TextView) view.findViewById(R.id.dateView);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            // The date line stays hidden until setSecTxt gives it text.
            progressBar.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
            dateView.setText("");
            // Sets currState to NORMAL without any rotation, so a first setState(NORMAL) does
            // nothing.
            reSetState();
        }

        public static final int SLIP = 1; //移动的动画状态
        public static final int NORMAL = 2; //正常状态
        public static final int LOADING = 3; //加载的状态
        public static final int FINISH = 5; //更新完成
        public static final int FAIL = 6; //更新失败

        public final View getView() {
            return view;
        }

        public final void setView(View view) {
            this.view = view;
        }

        public final TextView getTipView() {
            return tipView;
        }

        public final void setTipView(TextView tipView) {
            this.tipView = tipView;
        }

        public final ImageView getImageView() {
            return imageView;
        }

        public final void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * 设置提示文字
         *
         * @param str
         */
        public void setText(String str) {
            this.tipView.setText(str);
        }

        /**
         * 设置第二个时间文字提示
         *
         * @param str
         */
        public void setSecTxt(String str) {
            // Shows the date line on first use; later calls only replace the text.
            this.dateView.setText(str);
            if (dateView.getVisibility() != View.VISIBLE) {
                dateView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 文字恢复到普通状态
         */
        public void reSetState() {
            // Unlike setState(NORMAL), this skips the arrow rotation and applies even when the
            // state is already NORMAL.
            currState = NORMAL;
            this.tipView.setText("下拉刷新");
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }

        /**
         * 得到当前状态
         *
         * @return
         */
        public int getCurrState() {
            return this.currState;
        }

        /**
         * 设置当前状态
         *
         * @param state
         */
        public void setState(int state) {
            // Each case acts only on a change of state, so the many move events that repeat SLIP
            // or NORMAL do not restart the arrow rotation.
            switch (state) {
                case SLIP: { //松开刷新数据
                    if (currState != SLIP) { //移动模式
                        currState = SLIP;
                        // Turns the arrow half a turn around its centre; setFillAfter keeps it
                        // turned after the 300 ms end.
                        RotateAnimation animation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(300);
                        Interpolator in = AnimationUtils.loadInterpolator(getContext(),
                                android.R.anim.accelerate_decelerate_interpolator);
                        animation.setInterpolator(in);
                        animation.setFillAfter(true);
                        imageView.startAnimation(animation);
                        tipView.setText("松开立即刷新");
                        // Brings the arrow back if the progress bar was showing from a load.
                        if (progressBar.getVisibility() != View.GONE) {
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
                case NORMAL: { //正常状态
                    if (currState != NORMAL) {
                        currState = NORMAL;
                        // Turns the arrow from -180 back to 0, its resting angle, so no fill-after
                        // is needed.
                        RotateAnimation animation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(300);
                        Interpolator in = AnimationUtils.loadInterpolator(getContext(),
                                android.R.anim.accelerate_decelerate_interpolator);
                        animation.setInterpolator(in);
                        imageView.startAnimation(animation);
                        tipView.setText("下拉刷新");
                        if (progressBar.getVisibility() != View.GONE) {
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
                case LOADING: { //加载中
                    if (currState != LOADING) { //当未处于该状态时，才设置值为正在加载显示
                        currState = LOADING;
                        tipView.setText("正在刷新...");
                        progressBar.setVisibility(View.VISIBLE);
                        // clearAnimation drops the kept rotation before the arrow is hidden.
                        imageView.clearAnimation();
                        imageView.setVisibility(View.GONE);
                    }
                }
                break;
                case FAIL: { //更新失败
                    // FAIL and FINISH hide both the arrow and the progress bar and leave only
                    // text, until the next touch-down resets the state to NORMAL.
                    if (currState != FAIL) {
                        currState = FAIL;
                        imageView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        tipView.setText("刷新失败");
                    }
                }
                break;
                case FINISH: { //更新完成
                    if (currState != FINISH) {
                        currState = FINISH;
                        imageView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        tipView.setText("刷新成功");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * 设置更新时提示文字
     */
    public void setUpdateTxt(String text) {
        // Does nothing before the first layout, because the header does not exist yet.
        if (updateView != null) {
            updateView.setSecTxt(text);
        }
    }

    /**
     * 设置处于加载状态，这时可以设置提示文字即可
     */
    public void setStateLoading() {
        if (updateView != null) {
            // Only changes the header's look; the padding is not touched, so the header stays
            // hidden unless it is already shown.
            updateView.setState(UpdateView.LOADING);
        }
    }


    /**
     * Runs on the ScrollView itself and drives the header through its top padding rather than
     * through a view transform.
     */
    class MoveAnimation extends Animation {
        private int targetPosition;
        private int startPosition;

        public MoveAnimation() {
        }

        /**
         * Must be called before each start. The start is the padding at that moment, so an
         * animation can begin from wherever a drag left the header.
         */
        public void readyAnimation(int targetY) {
            this.startPosition = updateView.getView().getPaddingTop();
            this.targetPosition = targetY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t) {
            // A linear blend of start and target by the interpolated time; for example, start
            // -120, target 0 and time 0.5 give -60.
            int newY = startPosition + (int) ((targetPosition - startPosition) * interpolatedTime);
            updateView.getView().setPadding(0, newY, 0, 0);
            super.applyTransformation(interpolatedTime, t);
        }
    }

    /**
     * Every release, cancel and finish goes through here. It also ends the ready state, so the
     * next drag must pass moveValue again.
     */
    private void actionUpToDo(int padding) {
        moveAnimation.readyAnimation(padding);
        startAnimation(moveAnimation);
        isReadyState = false;
    }

    /**
     * 检查当前的视图，看是否有刷新事件执行，若有则调用相应
     */
    private void checkUpdateView() {
        // Pulled fully out while idle: notify the listener, switch to LOADING and slide the header
        // to fully shown.
        if (isNeedUpdate && updateView.getCurrState() != UpdateView.LOADING) {
            if (headListener != null) {
                headListener.onHeadUpdate();
            }
            // isNeedUpdate is true here, so this sets it to false.
            isNeedUpdate = !isNeedUpdate;
            updateView.setState(UpdateView.LOADING);
            isShowState = true;
            actionUpToDo(0);
        } else if (updateView.getCurrState() == UpdateView.LOADING && isNeedUpdate) { //在处于加载状态，又执行了移动刷新状态刷新数据时，切换状态~
            // A further pull while loading toggles the header: a shown header is hidden and a
            // hidden one is shown again.
            if (isShowState) {
                isShowState = false;
                actionUpToDo(-viewHeight);
            } else {
                isShowState = true;
                actionUpToDo(0);
            }
        } else {
            // Any other release, including a short pull, hides the header.
            isShowState = false;
            actionUpToDo(-viewHeight);
        }
    }

    /**
     * 数据操作完成的处理事件
     *
     * @param state 1 为成功（显示 UpdateView.FINISH），2 为失败（显示 UpdateView.FAIL）
     */
    public void updateFinish(int state) {
        // Other values leave the visual state unchanged, but the header is still hidden.
        if (state == 1) {
            updateView.setState(UpdateView.FINISH);
        } else if (state == 2) {
            updateView.setState(UpdateView.FAIL);
        }
        // Clearing these flags means a drag still in progress no longer moves the header.
        isShowState = false;
        isCanScroll = false;
        isReadyState = false;
        isNeedUpdate = false;
        actionUpToDo(-viewHeight);
    }
}
