/*
 * Adds pull-down-to-refresh to a ListView through a header held in updateView. A downward drag
 * that starts at the list's very top is taken over from the list, and its distance sets the
 * header's top padding and state. On release the header either starts a refresh, calling the
 * HeadUpdateListener, or hides. mListView and updateView must be non-null before any touch reaches
 * this layout, because both touch handlers read them. MoveAnimation eases the padding to 0 (shown)
 * or -viewHeight (hidden) after a release, a cancel or updateFinish.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnovan.R;

public class MyScrollListView extends LinearLayout {
	private ListView mListView;
	/**
	 * True only when the list is at its very top: the first visible item is 0 and the list either
	 * has no children or its first child's top is exactly 0.
	 */
	private boolean isCanScroll;
	private UpdateView updateView;
	/**
	 * Pixels a drag must pass before it is taken over. Nothing in this class assigns it, so it
	 * stays 0.
	 */
	private int moveValue;
	private int startY = 0, currY = 0;
	/**
	 * Header padding at ACTION_DOWN, which onTouchEvent adds to the scaled drag distance.
	 */
	private int updateViewOffset;
	private boolean isReadyState;
	private boolean isInit, isNeedUpdate;
	private MoveAnimation moveAnimation;
	private HeadUpdateListener headListener;
	private boolean viewCanHeadScroll;
	/**
	 * Header height; a top padding of -viewHeight hides the header completely.
	 */
	private int viewHeight;
	private boolean isShowState;

	public MyScrollListView(Context context, AttributeSet attrs) {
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
			if (mListView.getFirstVisiblePosition() == 0) {
				if (mListView.getChildCount() != 0
						&& !(mListView.getChildCount() > 0  && mListView
								.getChildAt(0).getTop() == 0)) {
					isCanScroll = false;
				} else {
					isCanScroll = true;
				}
			} else {
				isCanScroll = false;
			}
			// A running refresh keeps its header; otherwise the header is reset for the new drag.
			if (updateView.getCurrState() != UpdateView.STATE_UPD_NOW) {
				updateView.reSetState();
			}
			isNeedUpdate = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Rechecked on each move because the list may have scrolled since ACTION_DOWN.
			if (mListView.getFirstVisiblePosition() == 0) {
				if (mListView.getChildCount() != 0
						&& !(mListView.getChildCount() > 0  && mListView
								.getChildAt(0).getTop() == 0)) {
					isCanScroll = false;
				} else {
					isCanScroll = true;
				}
			} else {
				isCanScroll = false;
			}
			currY = (int) ev.getY();
			if (viewCanHeadScroll && mListView.getFirstVisiblePosition() == 0
					&& isCanScroll) {
				// Once the drag passes moveValue, returning true routes later events to
				// onTouchEvent, and ancestors are asked not to intercept.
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
		currY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (viewCanHeadScroll) {
				if (mListView.getFirstVisiblePosition() == 0 && isCanScroll) {
					if (currY - startY > moveValue) {
						isReadyState = true;
					}
				}
			}
			if (isReadyState) {
				// Drag distance is divided by 3. For example, with a 90-pixel header shown at
				// offset 0, a 60-pixel drag gives range 20 and padding 20; with the header hidden
				// at -90, the range must exceed 90 (a drag above 270) before the header reaches
				// release-to-refresh.
				int range = (currY - startY - moveValue) / 3;
				// Only the scaled drag is compared with -viewHeight, before the offset is added;
				// anything lower pins the header fully hidden.
				if (range >= -viewHeight) {
					range = updateViewOffset + range;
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
		// A cancelled gesture always slides the header out of view.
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

	/**
	 * Pulling is taken over only after this is set to true; it starts false.
	 */
	public void setViewCanScroll(boolean canScroll) {
		this.viewCanHeadScroll = canScroll;
	}

	public void setUpdateTxt(String updatetime) {
		updateView.setSecTxt(updatetime);
	}

	public ListView getListView() {
		return mListView;
	}

	public void setContentView(View view) throws Exception {
	}

	/**
	 * Starts the padding animation toward the target and clears isReadyState, so the next gesture
	 * must cross the threshold again.
	 */
	private void actionUpToDo(int padding) {
		moveAnimation.readyAnimation(padding);
		startAnimation(moveAnimation);
		isReadyState = false;
	}

	/**
	 * Released past the threshold while idle: the listener is notified, the header switches to
	 * refreshing and slides to 0, and isNeedUpdate is cleared. Released past 0 during a refresh:
	 * the header toggles between shown and hidden. Any other release hides it.
	 */
	private void checkUpdateView() {
		if (isNeedUpdate
				&& updateView.getCurrState() != UpdateView.STATE_UPD_NOW) {
			if (headListener != null) {
				headListener.onHeadUpdate();
			}
			isNeedUpdate = !isNeedUpdate;
			updateView.setState(UpdateView.STATE_UPD_NOW);
			isShowState = true;
			actionUpToDo(0);
		} else {
			if (updateView.getCurrState() == UpdateView.STATE_UPD_NOW
					&& isNeedUpdate) {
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
		// Any value other than 1 or 2 keeps the current header text but still clears the flags and
		// hides the header.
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

	class MoveAnimation extends Animation {
		private int startPosition;
		private int targetPosition;

		public MoveAnimation() {
		}

		/**
		 * Must be called before each start so the animation begins from the header's current
		 * padding.
		 */
		public void readyAnimation(int targetPosition) {
			this.startPosition = updateView.getView().getPaddingTop();
			this.targetPosition = targetPosition;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear step from start to target, for example -90 to 0 at interpolated time 0.5
			// gives -45.
			int top = startPosition + (int) ((targetPosition - startPosition)
					* interpolatedTime);
			updateView.getView().setPadding(0, top, 0, 0);
			super.applyTransformation(interpolatedTime, t);
		}
	}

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
		
		public void setSecTxt(String s) {
			dateView.setText(s);
			if (dateView.getVisibility() != View.VISIBLE) {
				dateView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Sets the pull-down look directly, without the arrow rotation that setState plays.
		 */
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
		 * Each case runs only when the state actually changes, so repeated calls during a drag
		 * don't replay the arrow rotation.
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
					// The arrow stays turned after the animation ends, until the pull-down case
					// turns it back.
					rotateAnimation.setFillAfter(true);
					imageView.startAnimation(rotateAnimation);
					tipView.setText("松开立即刷新");
					if (progressBar.getVisibility() != View.GONE) {
						progressBar.setVisibility(View.GONE);
						imageView.setVisibility(View.VISIBLE);
					}
				}
				break;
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
