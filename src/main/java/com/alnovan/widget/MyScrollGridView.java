/*
 * Wraps a caller-supplied layout that holds a GridView and inserts a pull-down refresh header
 * above the grid. onInterceptTouchEvent records where a drag starts and takes over a downward drag
 * that begins at the grid's very top. onTouchEvent then maps the drag distance to the header's top
 * padding and state, and on release checkUpdateView either starts a refresh through the
 * HeadUpdateListener or hides the header. setContentView must run before any touch, because both
 * handlers read mGridView and updateView. MoveAnimation eases the padding to 0 (shown) or
 * -viewHeight (hidden), and updateFinish ends a refresh.
 */
package com.alnovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnovan.R;

public class MyScrollGridView extends LinearLayout {
	/**
	 * True only when the grid is scrolled fully up: the first visible item is 0 and the grid
	 * either has no children or its first child's top is exactly 0.
	 */
	private boolean isCanScroll;
	private UpdateView updateView;
	/**
	 * Drag threshold in pixels before a pull is taken over. No code here assigns it, so it stays 0
	 * and any downward drag past the start point counts.
	 */
	private int moveValue;
	private int startY = 0, currY = 0;
	/**
	 * Header top padding captured at ACTION_DOWN, so a new pull continues from where the header
	 * already sits, for example 0 while a refresh is shown.
	 */
	private int updateViewOffset;
	private boolean isReadyState;
	private boolean isInit, isNeedUpdate;
	private MoveAnimation moveAnimation;
	private HeadUpdateListener headListener;
	private boolean viewCanHeadScroll;
	private int viewHeight;
	private GridView mGridView;
	/**
	 * Records whether the last release left the header shown at padding 0; checkUpdateView flips
	 * it to toggle the header during a refresh.
	 */
	private boolean isShowState;

	public MyScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		moveAnimation = new MoveAnimation();
		moveAnimation.setDuration(300);
		moveAnimation.setInterpolator(AnimationUtils.loadInterpolator(context,
				android.R.anim.accelerate_decelerate_interpolator));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = (int) ev.getY();
			updateViewOffset = updateView.getView().getPaddingTop();
			if (mGridView.getFirstVisiblePosition() == 0) {
				if (mGridView.getChildCount() != 0
						&& !(mGridView.getChildCount() > 0 && mGridView
								.getChildAt(0).getTop() == 0)) {
					isCanScroll = false;
				} else {
					isCanScroll = true;
				}
			} else {
				isCanScroll = false;
			}
			// Unless a refresh is running, the header goes back to its pull-down text and arrow
			// for the new gesture.
			if (updateView.getCurrState() != UpdateView.STATE_UPD_NOW) {
				updateView.reSetState();
			}
			isNeedUpdate = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mGridView.getFirstVisiblePosition() == 0) {
				if (mGridView.getChildCount() != 0
						&& !(mGridView.getChildCount() > 0 && mGridView
								.getChildAt(0).getTop() == 0)) {
					isCanScroll = false;
				} else {
					isCanScroll = true;
				}
			} else {
				isCanScroll = false;
			}
			currY = (int) ev.getY();
			if (viewCanHeadScroll && mGridView.getFirstVisiblePosition() == 0
					&& isCanScroll) {
				// Returning true takes the rest of the gesture away from the grid so that
				// onTouchEvent receives it, and the parent is told not to intercept it either.
				if (currY - startY > moveValue) {
					getParent().requestDisallowInterceptTouchEvent(true);
					return true;
				}
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Always returns true, so this layout keeps receiving the moves and the final up or
		// cancel.
		currY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (viewCanHeadScroll) {
				if (mGridView.getFirstVisiblePosition() == 0 && isCanScroll) {
					if (currY - startY > moveValue) {
						isReadyState = true;
					}
				}
			}
			if (isReadyState) {
				// The header moves a third of the finger's travel. With moveValue 0 and a hidden
				// 120-pixel header, a 150-pixel drag gives range 50 and padding -70, which stays
				// in the pull-down state. A 450-pixel drag gives 150-120 = 30, above 0, which
				// switches to release-to-refresh.
				int range = (currY - startY - moveValue) / 3;
				if (range >= -viewHeight) {
					range = updateViewOffset + range;
					// While a refresh runs, the header text is left alone and only isNeedUpdate
					// records whether the release point is above 0.
					if (updateView.getCurrState() != UpdateView.STATE_UPD_NOW) {
						if (range > 0) {
							updateView.setState(UpdateView.STATE_UPD_LESS);
							isNeedUpdate = true;
						} else {
							updateView.setState(UpdateView.STATE_PULL_DOWN);
							isNeedUpdate = false;
						}
					} else {
						if (range > 0) {
							isNeedUpdate = true;
						} else {
							isNeedUpdate = false;
						}
					}
					// Never above fully hidden, so the content's top stays in view.
					updateView.getView().setPadding(0, Math.max(range, -viewHeight), 0, 0);
				} else {
					if (range < -viewHeight) {
						updateView.getView().setPadding(0, -viewHeight, 0,
								0);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			checkUpdateView();
			break;
		case MotionEvent.ACTION_CANCEL:
			isShowState = false;
			actionUpToDo(-viewHeight);
			break;
		}
		return true;
	}

	public void setHeadListener(HeadUpdateListener listener) {
		this.headListener = listener;
	}

	public void setViewCanScroll(boolean canScroll) {
		this.viewCanHeadScroll = canScroll;
	}

	public void setUpdateTxt(String updatetime) {
		updateView.setSecTxt(updatetime);
	}

	public GridView getGridView() {
		return mGridView;
	}

	/**
	 * The given layout must contain a LinearLayout mParentLayout and a GridView mGridView;
	 * otherwise an Exception is thrown before anything is added.
	 */
	public void setContentView(View view) throws Exception {
		LinearLayout mParent = (LinearLayout) view
				.findViewById(R.id.mParentLayout);
		mGridView = (GridView) view.findViewById(R.id.mGridView);
		if (mParent == null) {
			throw new Exception("no parent LinearLayout");
		}
		if (mGridView == null) {
			throw new Exception("no mGridView");
		}
		updateView = new UpdateView(getContext());
		// Measuring with spec 0 (unspecified) yields the header's natural height. The negative top
		// padding then hides the header before it is inserted as mParent's first child.
		updateView.getView().measure(0, 0);
		viewHeight = updateView.getView().getMeasuredHeight();
		updateView.getView().setPadding(0, -viewHeight, 0, 0);
		mParent.addView(updateView.getView(), 0, new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		addView(view, new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Animates the header padding from its current value to the target and clears isReadyState, so
	 * the next gesture has to pass the threshold again.
	 */
	private void actionUpToDo(int padding) {
		moveAnimation.readyAnimation(padding);
		startAnimation(moveAnimation);
		isReadyState = false;
	}

	/**
	 * A release past the threshold while idle starts a refresh: the listener is called, the header
	 * shows its refreshing state and slides to 0. A release past 0 during a refresh toggles the
	 * header between shown and hidden. Any other release hides it.
	 */
	private void checkUpdateView() {
		if (isNeedUpdate && updateView.getCurrState() != UpdateView.STATE_UPD_NOW) {
			if (headListener != null) {
				headListener.onHeadUpdate();
			}
			isNeedUpdate = !isNeedUpdate;
			updateView.setState(UpdateView.STATE_UPD_NOW);
			isShowState = true;
			actionUpToDo(0);
		} else {
			if (updateView.getCurrState() == UpdateView.STATE_UPD_NOW && isNeedUpdate) {
				if (isShowState) {
					isShowState = false;
					actionUpToDo(-viewHeight);
				} else {
					isShowState = true;
					actionUpToDo(0);
				}
			} else {
				isShowState = false;
				actionUpToDo(-viewHeight);
			}
		}
	}

	// updateState: 1 = refresh succeeded, 2 = refresh failed
	public void updateFinish(int updateState) {
		// Values other than 1 and 2 leave the header text unchanged but still reset the flags and
		// hide the header.
		if (updateState == 1) {
			updateView.setState(UpdateView.STATE_UPD_SUC);
		} else {
			if (updateState == 2) {
				updateView.setState(UpdateView.STATE_UPD_FAILED);
			}
		}
		isShowState = false;
		isCanScroll = false;
		isReadyState = false;
		isNeedUpdate = false;
		actionUpToDo(-viewHeight);
	}

	/**
	 * Used only as a clock: each frame sets the header's top padding linearly between the value
	 * captured by readyAnimation and the target. For example, going from -30 to 0 gives -15 at
	 * interpolated time 0.5.
	 */
	class MoveAnimation extends Animation {
		private int startPosition;
		private int targetPosition;

		public MoveAnimation() {
		}

		public void readyAnimation(int targetPosition) {
			this.startPosition = updateView.getView().getPaddingTop();
			this.targetPosition = targetPosition;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int top = startPosition + (int) ((targetPosition - startPosition) * interpolatedTime);
			updateView.getView().setPadding(0, top, 0, 0);
			super.applyTransformation(interpolatedTime, t);
		}
	}

	/**
	 * Header inflated from update_push_view, with a tip text, an arrow image, a date line and a
	 * progress bar; currState records which state the header currently shows.
	 */
	class UpdateView {
		public UpdateView(Context context) {
			this.context = context;
			view = View.inflate(context, R.layout.update_push_view, null);
			tipView = (TextView) view.findViewById(R.id.tipView);
			imageView = (ImageView) view.findViewById(R.id.imageView1);
			dateView = (TextView) view.findViewById(R.id.dateView);
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
			dateView.setText("");
			reSetState();
		}

		public void setText(String s) {
			tipView.setText(s);
		}

		/**
		 * The date line stays hidden until text is first set here.
		 */
		public void setSecTxt(String s) {
			dateView.setText(s);
			if (dateView.getVisibility() != View.VISIBLE) {
				dateView.setVisibility(View.VISIBLE);
			}
		}

		public void reSetState() {
			currState = STATE_PULL_DOWN;
			tipView.setText("下拉刷新");
			progressBar.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}

		public int getCurrState() {
			return currState;
		}

		/**
		 * Each case acts only on an actual change of state, so the many calls made per move don't
		 * restart the arrow animation; any other value is ignored.
		 */
		public void setState(int state) {
			switch (state) {
			case STATE_UPD_SUC:
				if (currState != STATE_UPD_SUC) {
					currState = STATE_UPD_SUC;
					imageView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					tipView.setText("刷新成功");
				}
				break;
			case STATE_UPD_FAILED:
				if (currState != STATE_UPD_FAILED) {
					currState = STATE_UPD_FAILED;
					imageView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					tipView.setText("刷新失败");
				}
				break;
			case STATE_UPD_NOW:
				if (currState != STATE_UPD_NOW) {
					currState = STATE_UPD_NOW;
					tipView.setText("正在刷新...");
					progressBar.setVisibility(View.VISIBLE);
					imageView.clearAnimation();
					imageView.setVisibility(View.GONE);
				}
				break;
			// Turns the arrow 180 degrees and keeps it there, with the text "release to refresh
			// now".
			case STATE_UPD_LESS:
				if (currState != STATE_UPD_LESS) {
					currState = STATE_UPD_LESS;
					RotateAnimation rotateAnimation = new RotateAnimation(0,
							180, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
							RotateAnimation.RELATIVE_TO_SELF, 0.5F);
					rotateAnimation.setDuration(300);
					rotateAnimation.setInterpolator(AnimationUtils
							.loadInterpolator(getContext(),
									android.R.anim.accelerate_decelerate_interpolator));
					rotateAnimation.setFillAfter(true);
					imageView.startAnimation(rotateAnimation);
					tipView.setText("松开立即刷新");
					if (progressBar.getVisibility() != View.GONE) {
						progressBar.setVisibility(View.GONE);
						imageView.setVisibility(View.VISIBLE);
					}
				}
				break;
			// Turns the arrow back from -180 to 0 degrees, with the text "pull down to refresh".
			case STATE_PULL_DOWN:
				if (currState != STATE_PULL_DOWN) {
					currState = STATE_PULL_DOWN;
					RotateAnimation rotateAnimation = new RotateAnimation(-180,
							0, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
							RotateAnimation.RELATIVE_TO_SELF, 0.5F);
					rotateAnimation.setDuration(300);
					rotateAnimation.setInterpolator(AnimationUtils
							.loadInterpolator(getContext(),
									android.R.anim.accelerate_decelerate_interpolator));
					imageView.startAnimation(rotateAnimation);
					tipView.setText("下拉刷新");
					if (progressBar.getVisibility() != View.GONE) {
						progressBar.setVisibility(View.GONE);
						imageView.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}

		public final void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}

		public final ImageView getImageView() {
			return imageView;
		}

		public final void setTipView(TextView tipView) {
			this.tipView = tipView;
		}

		public final TextView getTipView() {
			return tipView;
		}

		public final void setView(View view) {
			this.view = view;
		}

		public final View getView() {
			return view;
		}

		private View view;
		private TextView tipView;
		private ImageView imageView;
		private Context context;
		private int currState;
		private TextView dateView;
		private ProgressBar progressBar;
		static final int STATE_UPD_LESS = 1;
		static final int STATE_PULL_DOWN = 2;
		static final int STATE_UPD_NOW = 3;
		static final int STATE_UPD_SUC = 5;
		static final int STATE_UPD_FAILED = 6;
	}

	public interface HeadUpdateListener {
		void onHeadUpdate();
	}
}
