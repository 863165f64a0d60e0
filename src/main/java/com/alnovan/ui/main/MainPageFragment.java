/*
 * Runs the home screen: a pager of ad images above a grid of house listings, plus login, register
 * and logout controls. onViewCreated wires views and listeners, then after 100 ms shows the scroll
 * view's loading state and calls getMainInfo. That method posts the request on a background thread
 * and passes the decoded reply to the handler. doForHandle then fills the shared lists on the
 * handler's thread. Tapping a grid item, or an ad link carrying a house id, calls getHouseDetail,
 * and its reply passes checkUserData before HouseDetailActivity opens. Pull-to-refresh clears the
 * lists and repeats the home request.
 */
package com.alnovan.ui.main;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovan.AppData;
import com.alnovan.R;
import com.alnovan.Util.Base64;
import com.alnovan.Util.HttpManager;
import com.alnovan.Util.PrintUtil;
import com.alnovan.adapter.MainHouseAdapter;
import com.alnovan.adapter.MainImgAdapter;
import com.alnovan.base.BaseFragment;
import com.alnovan.base.BaseInterface;
import com.alnovan.check.CheckUtil;
import com.alnovan.data.UserData;
import com.alnovan.dialog.CommDialog;
import com.alnovan.dialog.LoadDialog;
import com.alnovan.dialog.VipTipDialog;
import com.alnovan.model.DetailHouseModel;
import com.alnovan.model.DetailRequest;
import com.alnovan.model.HouseData;
import com.alnovan.model.MainAdData;
import com.alnovan.model.MainAdModel;
import com.alnovan.model.MainRequestModel;
import com.alnovan.model.RegRepModel;
import com.alnovan.service.IService;
import com.alnovan.ui.house.HouseDetailActivity;
import com.alnovan.widget.CircleView;
import com.alnovan.widget.MyScrollView;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles clicks for the login, register and member-center buttons itself; grid items and ad pages
 * use the listener fields further down.
 */
public class MainPageFragment extends BaseFragment implements OnClickListener {
	private GridView mGridView;
	private ViewPager mViewPager;
	private CircleView pointView;
	private ImageView defaultImageView;
	private LinearLayout loginInfoLayout;
	private TextView memberCenterButton;
	private TextView loginButton;
	private TextView registerButton;
	private MainImgAdapter imgAdapter;
	private MainHouseAdapter houseAdapter;
	/**
	 * Each field belongs to one request method and is closed and set to null in that method's
	 * finally block; the loading dialog's cancel listener also closes detailManager.
	 */
	private HttpManager manager, detailManager;
	private MyScrollView mScrollView;
	private LoadDialog loadDialog;
	// 主页请求返回数据
	private final int RECEIVER_OK = 1;
	/**
	 * Carries either a text to show or null; null ends the refresh without any message.
	 */
	private final int RECEIVER_ERR = 2;
	// 详情请求返回数据
	private final int RECEIVER_DETAIL_OK = 5;
	/**
	 * Like RECEIVER_ERR, the obj is a text or null; on null the dialog still closes but no toast
	 * appears.
	 */
	private final int RECEIVER_DETAIL_ERR = 6;
	/**
	 * The adapters hold these same list instances, so the lists are changed in place and the
	 * adapters notified. imgList keeps one pic per entry of advList in the same order, so a pager
	 * position also indexes advList in linkListener.
	 */
	private List<HouseData> houseList;
	private List<MainAdData> advList;
	private List<String> imgList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		PrintUtil.printMsg("mainPage", "onCreateView");
		// Inflating with a null root means the layout_* attributes of the layout's root element
		// are not applied here.
		return inflater.inflate(R.layout.main_page, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The hosting activity must implement BaseInterface, or this cast throws
		// ClassCastException.
		super.mBaseInterface = (BaseInterface) getActivity();
		super.mBaseInterface.setTitleShow(false);
		PrintUtil.printMsg("mainPage", "onViewCreate");
		mGridView = (GridView) view.findViewById(R.id.mGridView);
		mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);
		pointView = (CircleView) view.findViewById(R.id.pointView);
		defaultImageView = (ImageView) view.findViewById(R.id.defaultImgView);
		loginInfoLayout = (LinearLayout) view
				.findViewById(R.id.loginInfoLayout);
		memberCenterButton = (TextView) view
				.findViewById(R.id.memberCenterButton);
		loginButton = (TextView) view.findViewById(R.id.loginButton);
		registerButton = (TextView) view.findViewById(R.id.registerButton);
		mScrollView = (MyScrollView) view.findViewById(R.id.myScrollView);
		mScrollView.setViewCanScroll(true);
		mScrollView.setHeadListener(mHeadUpdateListener);
		// The listener stays registered, so the grid height is recomputed on every layout pass:
		// scroll view height minus pager height minus 30 density-scaled pixels. For example,
		// density 2.0, scroll view 1600 and pager 500 give 1600 - 500 - 60 = 1040.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						PrintUtil.printMsg(
								"scrollView",
								mScrollView.getMeasuredHeight()
										+ "   "
										+ mViewPager.getMeasuredHeight());
						mGridView.getLayoutParams().height = mScrollView
								.getMeasuredHeight()
								- mViewPager.getMeasuredHeight()
								- (int) (30.0 * AppData.phone_density);
					}
				});

		houseList = new ArrayList<HouseData>();
		advList = new ArrayList<MainAdData>();
		imgList = new ArrayList<String>();
		imgAdapter = new MainImgAdapter(getActivity(), imgList);
		mViewPager.setAdapter(imgAdapter);
		houseAdapter = new MainHouseAdapter(getActivity(), houseList);
		mGridView.setAdapter(houseAdapter);
		imgAdapter.setListener(linkListener);
		// The placeholder image stays visible until a home reply with at least one ad hides it.
		defaultImageView.setVisibility(View.VISIBLE);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				pointView.setCurrentPosition(index);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The stored login flag decides whether the login/register row or the member-center button
		// shows; onHiddenChanged and the logout confirmation apply the same rule later.
		UserData userData = new UserData(getActivity());
		if (userData.getIsLogin()) {
			loginInfoLayout.setVisibility(View.GONE);
			memberCenterButton.setVisibility(View.VISIBLE);
		} else {
			loginInfoLayout.setVisibility(View.VISIBLE);
			memberCenterButton.setVisibility(View.GONE);
		}
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		memberCenterButton.setOnClickListener(this);
		mGridView.setOnItemClickListener(detailItemClick);
		loadDialog = new LoadDialog(getActivity(), R.style.menudialog, "请稍后");
		// Cancelling the loading dialog closes and drops the detail connection, so backing out of
		// the dialog also closes the pending detail request's connection.
		loadDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (detailManager != null) {
					detailManager.closeConnection();
					detailManager = null;
				}
			}
		});
		// The first load runs 100 ms after the views are wired, so the scroll view is already in
		// its loading state when the request starts.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScrollView.setStateLoading();
				getMainInfo();
			}
		}, 100);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Always asks for page 1 with 20 items. The body is a single "data" parameter holding the
	 * Base64 of the model's JSON, and the reply is Base64-decoded before it is parsed. ret "0"
	 * posts RECEIVER_OK with the model. Any other ret posts RECEIVER_ERR with the server's msg,
	 * and an unparsable (null) reply posts RECEIVER_ERR with the data-error string.
	 */
	private void getMainInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (manager != null) {
						manager.closeConnection();
						manager = null;
					}
					manager = new HttpManager();
					MainRequestModel model = new MainRequestModel();
					model.setPageNum("1");
					model.setPageSize("20");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", Base64
							.encode(AppData.gson.toJson(model))));
					String url = "http://203.0.113.13:8088/self/home.do";
					PrintUtil.printMsg("url:", url);
					String result = manager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(result));
					MainAdModel bModel = AppData.gson.fromJson(
							Base64.decode(result), MainAdModel.class);
					if (null != bModel && "0".equals(bModel.getRet())) {
						handler.sendMessage(handler.obtainMessage(RECEIVER_OK,
								bModel));
					} else if (null != bModel) {
						handler.sendMessage(handler.obtainMessage(
								RECEIVER_ERR, bModel.getMsg()));
					} else {
						handler.sendMessage(handler.obtainMessage(
								RECEIVER_ERR,
								getString(R.string.connection_data_err)));
					}
				} catch (SocketException e) {
					// A socket failure posts a null text, so doForHandle only ends the refresh
					// state and shows no message.
					handler.sendMessage(handler.obtainMessage(RECEIVER_ERR,
							null));
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_ERR,
							getResources().getString(R.string.connection_ot)));
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_ERR,
							getResources().getString(R.string.connection_err)));
					e.printStackTrace();
				} finally {
					// Runs on success and on every caught failure, so the connection is released
					// however the request ends.
					if (manager != null) {
						manager.closeConnection();
						manager = null;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Positions at or beyond houseList's size are ignored, for example after a refresh has emptied
	 * the list. For logged-in users, the stored user JSON gives the end date, parsed as
	 * "yyyy-MM-dd HH:mm:ss", and the member type. These feed the same time and permission checks
	 * as checkUserData, which runs again with the detail's own type once the reply arrives. A
	 * parse failure or missing user data ends in the account-error toast.
	 */
	OnItemClickListener detailItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			if (position < houseList.size()) {
				UserData userData = new UserData(getActivity());
				if (userData.getIsLogin()) {
					RegRepModel regModel = AppData.gson.fromJson(
							userData.getUserData(), RegRepModel.class);
					try {
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						regModel.getEnddate();
						Date date = format.parse(regModel.getEnddate());
						String effectCode = AppData.checkEffectTime(date
								.getTime());
						String permission = CheckUtil.checkPermission(
								regModel.getEtype(), houseList.get(position)
										.getType());
						// Branch order matters. A valid time with an OK permission fetches the
						// detail. noSysTime starts a server time sync and asks the user to retry.
						// A valid time without permission shows the NO_PERMISSION dialog. Every
						// remaining case shows the OVER_TIME dialog.
						if ("effectCode".equals(effectCode)
								&& "permissionOK".equals(permission)) {
							getHouseDetail(houseList.get(position).getId());
							openDialog("加载中");
						} else if ("noSysTime".equals(effectCode)) {
							IService.getSystemTimeForOne(getActivity());
							printMsg("同步服务器时间失败，请重试");
						} else if ("noPermission".equals(permission)
								&& "effectCode".equals(effectCode)) {
							VipTipDialog vipTipDialog = new VipTipDialog(
									getActivity(), R.style.menudialog, VipTipDialog.NO_PERMISSION);
							vipTipDialog.show();
						} else {
							VipTipDialog vipTipDialog = new VipTipDialog(
									getActivity(), R.style.menudialog, VipTipDialog.OVER_TIME);
							vipTipDialog.show();
						}
					} catch (Exception e) {
						toast("帐号异常，请通知管理员");
						e.printStackTrace();
					}
				} else {
					// 7: 登录页
					((MainGroupActivity) getActivity())
							.switchToFragment(7);
				}
			}
		}
	};

	/**
	 * Receives the messages posted by the home and detail threads, keyed by the constants above.
	 */
	@Override
	protected void doForHandle(Message msg) {
		switch (msg.what) {
		case RECEIVER_OK:
			MainAdModel bModel = (MainAdModel) msg.obj;
			PrintUtil.printMsg("adbModel", AppData.gson.toJson(bModel));
			// updateFinish(1) ends the pull-to-refresh state after success; the error branch
			// passes 2 instead.
			mScrollView.updateFinish(1);
			// New ads are appended to the existing lists, not swapped in, so a fresh load relies
			// on onHeadUpdate having cleared them. The dot count follows imgList's size. With no
			// ads, the placeholder shows and the pager is left as it was.
			if (null != bModel.getAdv() && bModel.getAdv().size() > 0) {
				for (MainAdData data : bModel.getAdv()) {
					imgList.add(data.getPic());
				}
				advList.addAll(bModel.getAdv());
				imgAdapter.upDate();
				imgAdapter.notifyDataSetChanged();
				pointView.setNum(imgList.size());
				pointView.setCurrentPosition(0);
				defaultImageView.setVisibility(View.GONE);
				if (mViewPager.getVisibility() != View.VISIBLE) {
					mViewPager.setVisibility(View.VISIBLE);
				}
				mViewPager.setCurrentItem(0);
			} else {
				defaultImageView.setVisibility(View.VISIBLE);
			}
			// Houses are also appended; a null house list leaves the grid unchanged.
			if(bModel.getHouse() != null){
				houseList.addAll(bModel.getHouse());
				houseAdapter.notifyDataSetChanged();
			}
			break;
		case RECEIVER_ERR:
			if (msg.obj != null) {
				printMsg(msg.obj.toString());
			}
			mScrollView.updateFinish(2);
			break;
		// The detail's own type is checked again before navigating. The selected fields are copied
		// into a HouseData and passed as JSON under the "data" extra. The loading dialog closes
		// whether or not the activity starts.
		case RECEIVER_DETAIL_OK:
			DetailHouseModel houseModel = (DetailHouseModel) msg.obj;
			if(houseModel != null){
				if (checkUserData(houseModel.getType())) {
					Intent intent = new Intent(getActivity(),
							HouseDetailActivity.class);
					Bundle bundle = new Bundle();
					HouseData houseData = new HouseData();
					houseData.setAaddress(houseModel.getAaddress());
					houseData.setAlinkman(houseModel.getAlinkman());
					houseData.setAlinktel(houseModel.getAlinktel());
					houseData.setAddress(houseModel.getAddress());
					houseData.setAtime(houseModel.getAtime());
					houseData.setAuctioneer(houseModel.getAuctioneer());
					houseData.setRemark(houseModel.getRemark());
					houseData.setPic(houseModel.getPic());
					houseData.setAuction(houseModel.getAuction());
					houseData.setHaddress(houseModel.getHaddress());
					houseData.setTitle(houseModel.getTitle());
					houseData.setLat(houseModel.getLat());
					houseData.setLng(houseModel.getLng());
					bundle.putString("data", AppData.gson.toJson(houseData));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}else{
				toast("err");
			}
			closeDialog();
			break;
		// A null text, as on a socket failure, closes the dialog without a toast.
		case RECEIVER_DETAIL_ERR:
			if (msg.obj != null) {
				toast(msg.obj.toString());
			}
			closeDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		PrintUtil.printMsg("mainPage", "OnResume");
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Each time the fragment is shown again, it re-hides the title and re-applies the
		// login-dependent button visibility from onViewCreated.
		if (!hidden) {
			super.mBaseInterface.setTitleShow(false);
			UserData userData = new UserData(getActivity());
			if (userData.getIsLogin()) {
				loginInfoLayout.setVisibility(View.GONE);
				memberCenterButton.setVisibility(View.VISIBLE);
			} else {
				loginInfoLayout.setVisibility(View.VISIBLE);
				memberCenterButton.setVisibility(View.GONE);
			}
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * The member-center button asks for confirmation before logging out. Confirming clears the
	 * login flag and the stored user data and swaps the buttons back. Register switches to
	 * fragment 2 and login to fragment 7.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.memberCenterButton:
			final CommDialog commDialog = new CommDialog(getActivity(),
					R.style.menudialog);
			commDialog.setContentView("您是否要注销？");
			commDialog.setSureListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserData userData = new UserData(getActivity());
					userData.setIsLogin(false);
					userData.setUserData("");
					loginInfoLayout.setVisibility(View.VISIBLE);
					memberCenterButton.setVisibility(View.GONE);
					commDialog.dismiss();
				}
			});
			commDialog.show();
			break;
		case R.id.registerButton:
			// 2: 注册页
			((MainGroupActivity) getActivity())
					.switchToFragment(2);
			break;
		case R.id.loginButton:
			((MainGroupActivity) getActivity())
					.switchToFragment(7);
			break;
		}
	}

	OnClickListener linkListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != v.getTag()) {
				int position = Integer.parseInt(v.getTag().toString());
				if (null != advList.get(position).getLink()) {
					PrintUtil.printMsg("url", advList.get(position).getLink());
				} else {
					PrintUtil.printMsg("url", "null");
				}
				if (advList.get(position).getLink() != null && advList.get(position).getLink().length() > 0) {
					if (advList.get(position).getLink().indexOf("pfb://") != -1) {
						Uri mUri = Uri.parse(advList.get(position).getLink());
						String str = mUri.getHost();
						if (null != str && str.length() > 0) {
							String[] params = str.split("&");
							for (String param : params) {
								if (param.indexOf("id") != -1) {
									UserData userData = new UserData(getActivity());
									if (userData.getIsLogin()) {
										String id = param.split("=")[1];
										getHouseDetail(id);
										openDialog("加载中");
									} else {
										((MainGroupActivity) getActivity())
												.switchToFragment(7);
									}
									break;
								}
							}
						}
					} else {
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(advList.get(position)
									.getLink()));
							getActivity().startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	/**
	 * On pull-to-refresh, after 300 ms, it empties all three lists, resets the pager, dots and
	 * placeholder, then reloads. Clearing first is what stops doForHandle's appends from
	 * duplicating entries.
	 */
	private MyScrollView.HeadUpdateListener mHeadUpdateListener = new MyScrollView.HeadUpdateListener() {
		@Override
		public void onHeadUpdate() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					imgList.clear();
					imgAdapter.upDate();
					imgAdapter.notifyDataSetChanged();
					defaultImageView.setVisibility(View.VISIBLE);
					mViewPager.setVisibility(View.GONE);
					pointView.setNum(0);
					houseList.clear();
					advList.clear();
					houseAdapter.notifyDataSetChanged();
					getMainInfo();
				}
			}, 300);
		}
	};

	/**
	 * Follows the same request, decode and message pattern as getMainInfo, sending only the house
	 * id and reporting through RECEIVER_DETAIL_OK and RECEIVER_DETAIL_ERR.
	 */
	private void getHouseDetail(final String id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (detailManager != null) {
						detailManager.closeConnection();
						detailManager = null;
					}
					detailManager = new HttpManager();
					DetailRequest model = new DetailRequest();
					model.setId(id);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", Base64
							.encode(AppData.gson.toJson(model))));
					String url = "http://203.0.113.13:8088/self/detail.do";
					PrintUtil.printMsg("url:", url);
					String result = detailManager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(result));
					DetailHouseModel bModel = AppData.gson.fromJson(
							Base64.decode(result), DetailHouseModel.class);
					if (null != bModel && "0".equals(bModel.getRet())) {
						handler.sendMessage(handler.obtainMessage(
								RECEIVER_DETAIL_OK, bModel));
					} else if (null != bModel) {
						handler.sendMessage(handler.obtainMessage(
								RECEIVER_DETAIL_ERR, bModel.getMsg()));
					} else {
						handler.sendMessage(handler.obtainMessage(
								RECEIVER_DETAIL_ERR,
								getString(R.string.connection_data_err)));
					}
				} catch (SocketException e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_DETAIL_ERR, null));
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_DETAIL_ERR, getResources().getString(
									R.string.connection_ot)));
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_DETAIL_ERR,
							getResources().getString(R.string.connection_err)));
					e.printStackTrace();
				} finally {
					if (detailManager != null) {
						detailManager.closeConnection();
						detailManager = null;
					}
				}
			}
		}).start();
	}

	/**
	 * Returns true only when the user is logged in, the end time is valid and the permission for
	 * the given type is OK. The other outcomes show the same messages and dialogs as
	 * detailItemClick and return false. A logged-out user gets false with no message.
	 */
	private boolean checkUserData(String type) {
		boolean result = false;
		UserData userData = new UserData(getActivity());
		if (userData.getIsLogin()) {
			RegRepModel regModel = AppData.gson.fromJson(
					userData.getUserData(), RegRepModel.class);
			try {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				regModel.getEnddate();
				Date date = format.parse(regModel.getEnddate());
				String effectCode = AppData.checkEffectTime(date.getTime());
				String permission = CheckUtil.checkPermission(
						regModel.getEtype(), type);
				if ("effectCode".equals(effectCode)
						&& "permissionOK".equals(permission)) {
					result = true;
				} else if ("noSysTime".equals(effectCode)) {
					IService.getSystemTimeForOne(getActivity());
					printMsg("同步服务器时间失败，请重试");
				} else if ("noPermission".equals(permission)
						&& "effectCode".equals(effectCode)) {
					VipTipDialog vipTipDialog = new VipTipDialog(getActivity(),
							R.style.menudialog, VipTipDialog.NO_PERMISSION);
					vipTipDialog.show();
				} else {
					VipTipDialog vipTipDialog = new VipTipDialog(getActivity(),
							R.style.menudialog, VipTipDialog.OVER_TIME);
					vipTipDialog.show();
				}
			} catch (Exception e) {
				toast("帐号异常，请通知管理员");
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The text is set after the dialog is shown; a null title falls back to the default waiting
	 * text.
	 */
	private void openDialog(String title) {
		if (loadDialog != null) {
			loadDialog.show();
			if (title != null) {
				loadDialog.setText(title);
			} else {
				loadDialog.setText("请稍后");
			}
		}
	}

	/**
	 * Dismisses only when the dialog is showing, so both detail branches can call it even after
	 * the user cancelled the dialog.
	 */
	private void closeDialog() {
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
		}
	}
}
