/*
 * Shows a paged grid of houses that can be filtered by property type and by area, and opens a
 * detail screen when a house is tapped. The type toggles, the area dialog, pull-to-refresh and
 * scrolling to the end each start a search on a background thread. Each thread posts a Message
 * whose what code matches a case in doForHandle, which appends results, advances paging and closes
 * the loading dialog. The list, currPage, totalPage, currAid and currEtype are shared between
 * these paths, and a fresh search calls resetParams before requesting page 1. A tapped item is
 * fetched only after the stored login, membership end date and permission all pass.
 */
package com.alnovan.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.alnovan.AppData;
import com.alnovan.R;
import com.alnovan.Util.Base64;
import com.alnovan.Util.HttpManager;
import com.alnovan.Util.PrintUtil;
import com.alnovan.adapter.SearchHouseAdapter;
import com.alnovan.base.BaseFragment;
import com.alnovan.base.BaseInterface;
import com.alnovan.check.CheckUtil;
import com.alnovan.data.UserData;
import com.alnovan.dialog.ChooseAreaDialog;
import com.alnovan.dialog.LoadDialog;
import com.alnovan.dialog.VipTipDialog;
import com.alnovan.model.AreaData;
import com.alnovan.model.AreaModel;
import com.alnovan.model.DetailHouseModel;
import com.alnovan.model.DetailRequest;
import com.alnovan.model.HouseData;
import com.alnovan.model.MainRequestModel;
import com.alnovan.model.RegRepModel;
import com.alnovan.model.SearchHouseModel;
import com.alnovan.model.SearchHouseRequest;
import com.alnovan.service.IService;
import com.alnovan.ui.house.HouseDetailActivity;
import com.alnovan.widget.MyScrollGridView;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class FindBuildFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Cached area list. It is filled by the first successful area fetch, which puts a "全部" entry
	 * with id "-1" at index 0, and is then reused by showAreaDialog and indexed by the CHOOSE_AREA
	 * case.
	 */
	private AreaModel model;
	/**
	 * Shared by the area and house threads. Each new request closes whatever connection is still
	 * held here, and cancelling loadDialog closes it as well.
	 */
	private HttpManager manager;
	/**
	 * Kept apart from manager so that opening a detail neither closes a running search nor is
	 * closed by one.
	 */
	private HttpManager detailManager;
	private LoadDialog loadDialog;
	private Button areaButton, businessUseButton, flagUseButton;

	private MyScrollGridView myScrollGridView;
	private GridView mGridView;
	private SearchHouseAdapter mAdapter;
	/**
	 * Backs mAdapter. Pages are appended to it on success, and resetParams clears it.
	 */
	private List<HouseData> list;
	/**
	 * Next page number to request. It starts at 1 and is incremented on every successful page
	 * response.
	 */
	private int currPage;
	/**
	 * Parsed from the server's totalpage. While it stays 0, the scroll listener never loads more,
	 * because currPage is always at least 1.
	 */
	private int totalPage;
	/**
	 * "-1" means all areas and "2" or "1" selects the property type. getHouseInfo leaves the area
	 * filter out of the request when the id is "-1".
	 */
	private String currAid;
	private String currEtype;

	/**
	 * Becomes true after the first successful page. Until then, onResume and onHiddenChanged keep
	 * retrying the initial load.
	 */
	private boolean isInit;
	/**
	 * Set while a scroll-triggered page load is in flight, so that idle scroll events do not start
	 * overlapping loads. Both the success case and the error case clear it.
	 */
	private boolean isUpdate;

	/**
	 * Position and size of the area button, measured on its first click and passed to
	 * ChooseAreaDialog to lay out its list.
	 */
	private int areaButtonWidth;
	private int btnHeight;
	private int listLeftMar;
	private int listTopMar;

	private final int RECEIVER_AREA_OK = 1;
	private final int RECEIVER_AREA_ERR = 2;

	private final int RECEIVER_HOUSE_OK = 3;
	private final int RECEIVER_HOUSE_ERR = 5;
	
	private final int RECEIVER_DETAIL_OK = 6;
	private final int RECEIVER_DETAIL_ERR = 7;

	/**
	 * Code handed to ChooseAreaDialog with the handler. The CHOOSE_AREA case reads arg1 as an
	 * index into model.getArea() and obj as the area id.
	 */
	private final int CHOOSE_AREA = 18;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.find_build_layout, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mBaseInterface = (BaseInterface) getActivity();
		areaButton = (Button) view.findViewById(R.id.areaButton);
		businessUseButton = (Button) view.findViewById(R.id.businessButton);
		flagUseButton = (Button) view.findViewById(R.id.flagButton);
		myScrollGridView = (MyScrollGridView) view
				.findViewById(R.id.myScrollGridView);
		View itemView = View.inflate(getActivity(),
				R.layout.my_scroll_gridview, null);

		// If setting the content view throws, the exception is printed and setup continues.
		try {
			myScrollGridView.setContentView(itemView);
			myScrollGridView.setViewCanScroll(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mGridView = myScrollGridView.getGridView();

		list = new ArrayList<HouseData>();

		mAdapter = new SearchHouseAdapter(getActivity(), list);
		mGridView.setAdapter(mAdapter);

		areaButton.setOnClickListener(this);
		businessUseButton.setOnClickListener(this);
		flagUseButton.setOnClickListener(this);
		mGridView.setOnItemClickListener(new DetailItemClick());
		mBaseInterface.setTitleShow(true);
		mBaseInterface.setTitleTxt("房源检索");
		mGridView.setOnScrollListener(updateListener);
		myScrollGridView.setHeadListener(myHeadListener);
		loadDialog = new LoadDialog(getActivity(), R.style.menudialog, "请稍等");

		// Cancelling the dialog drops the area or house request held in manager. A detail request
		// held in detailManager keeps running.
		loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (manager != null) {
					manager.closeConnection();
					manager = null;
				}
			}
		});
		// initData only sets the defaults. The first page is requested later, from onResume or
		// onHiddenChanged.
		initData();
		super.onViewCreated(view, savedInstanceState);
	}

	private void initData() {
		// Default state: all areas, type "2" with the business button selected, and page 1 with an
		// empty list.
		areaButton.setText("全部");
		currAid = "-1";
		currEtype = "2";
		businessUseButton.setSelected(true);

		resetParams();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.businessButton:
			// Acts only when the selection changes, so tapping the already selected type does not
			// search again.
			if (!businessUseButton.isSelected()) {
				businessUseButton.setSelected(true);
				flagUseButton.setSelected(false);
				resetParams();
				currEtype = "2";
				getHouseInfo(currEtype, currAid);
				openDialog("搜索中");
			}
			break;

		case R.id.flagButton:
			if (!v.isSelected()) {
				businessUseButton.setSelected(false);
				flagUseButton.setSelected(true);
				resetParams();
				currEtype = "1";
				getHouseInfo(currEtype, currAid);
				openDialog("搜索中");
			}
			break;

		case R.id.areaButton:
			// A width of 0 means the button has not been measured yet, so the position is read
			// once and kept.
			if (areaButtonWidth == 0) {
				areaButtonWidth = v.getMeasuredWidth();
				btnHeight = v.getMeasuredHeight();
				int[] xy = new int[2];
				v.getLocationInWindow(xy);
				listLeftMar = xy[0];
				listTopMar = xy[1];
				PrintUtil.printMsg("toip", v.getTop() + "   " + xy[0] + "   "
						+ xy[1]);
			}
			// With no cached areas, the list is fetched first and RECEIVER_AREA_OK then opens the
			// dialog. Otherwise the dialog opens straight away.
			if (model == null || model.getArea() == null
					|| model.getArea().size() <= 0) {
				getAreaInfo(1);
				openDialog("请稍后");
			} else {
				showAreaDialog();
			}
			break;

		default:
			break;
		}
	}

	private void showAreaDialog() {
		new ChooseAreaDialog(getActivity(), R.style.transluDialog, model
				.getArea(), areaButtonWidth, btnHeight, listLeftMar, listTopMar,
				CHOOSE_AREA, handler).show();
	}

	/**
	 * 获取区域信息
	 * 
	 * @param init
	 *            是否初始化
	 */
	private void getAreaInfo(final int init) {
		// Fetches the area list on a new thread. init travels back unchanged as both arg1 and arg2
		// of the success message.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Any earlier area or house request is closed before its HttpManager is
					// replaced, so only one of them holds manager at a time.
					if (manager != null) {
						manager.closeConnection();
						manager = null;
					}
					manager = new HttpManager();
					MainRequestModel requestModel = new MainRequestModel();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The request body is the request model's JSON, Base64-encoded and sent in a
					// single "data" form field. The reply is Base64-decoded before it is parsed as
					// JSON.
					params.add(new BasicNameValuePair("data", Base64
							.encode(AppData.gson.toJson(requestModel))));
					String url = "http://203.0.113.13:8088/self/area.do";
					PrintUtil.printMsg("url:", url);
					String res = manager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(res));
					AreaModel model = AppData.gson.fromJson(
							Base64.decode(res), AreaModel.class);
					// ret "0" means success. Any other reply posts the server's msg, and a reply
					// that parses to null posts the generic data-error string.
					if (model != null && "0".equals(model.getRet())) {
						handler.sendMessage(handler.obtainMessage(
								RECEIVER_AREA_OK, init, init, model));
					} else {
						if (model != null) {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_AREA_ERR, model.getMsg()));
						} else {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_AREA_ERR, 
											getString(R.string.connection_data_err)));
						}
					}
				} catch (SocketException e) {
					// Posts no text, so the error case only closes the dialog without showing a
					// message.
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_AREA_ERR, null));
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_AREA_ERR, getResources().getString(
									R.string.connection_ot)));
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_AREA_ERR, getResources().getString(
									R.string.connection_err)));
					e.printStackTrace();
				} finally {
					if (manager != null) {
						manager.closeConnection();
						manager = null;
					}
				}
			}
		}).start();
	}

	/**
	 * 获取房源信息
	 * 
	 * @param type
	 *            物业类型
	 * @param aid
	 *            区域ID
	 */
	private void getHouseInfo(final String type, final String aid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (manager != null) {
						manager.closeConnection();
						manager = null;
					}
					manager = new HttpManager();
					SearchHouseRequest requestModel = new SearchHouseRequest();
					// Requests page currPage with 20 houses per page.
					requestModel.setPageNum(currPage + "");
					requestModel.setPageSize("20");
					// Type "0" and area "-1" leave their fields unset, so the server applies no
					// filter for them.
					if (type != null && !"0".equals(type)) {
						requestModel.setType(type);
					}
					if (aid != null && !"-1".equals(aid)) {
						requestModel.setAid(aid);
					}
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", Base64
							.encode(AppData.gson.toJson(requestModel))));
					String url = "http://203.0.113.13:8088/self/search.do";
					String res = manager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(res));
					SearchHouseModel model = AppData.gson.fromJson(
							Base64.decode(res), SearchHouseModel.class);
					if (model != null && "0".equals(model.getRet())) {
						handler.sendMessage(handler.obtainMessage(
								RECEIVER_HOUSE_OK, model));
					} else {
						if (model != null) {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_HOUSE_ERR, model.getMsg()));
						} else {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_HOUSE_ERR, 
											getString(R.string.connection_data_err)));
						}
					}

				} catch (SocketException e) {
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_HOUSE_ERR, null));
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_HOUSE_ERR, getResources().getString(
									R.string.connection_ot)));
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_HOUSE_ERR, getResources().getString(
									R.string.connection_err)));
					e.printStackTrace();
				} finally {
					if (manager != null) {
						manager.closeConnection();
						manager = null;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Fetches one house by id on its own thread and connection, using the same encoding and result
	 * codes as the searches.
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
					DetailRequest requestModel = new DetailRequest();
					requestModel.setId(id);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", Base64
							.encode(AppData.gson.toJson(requestModel))));
					String url = "http://203.0.113.13:8088/self/detail.do";
					PrintUtil.printMsg("url:", url);
					String res = detailManager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(res));
					DetailHouseModel model = AppData.gson.fromJson(
							Base64.decode(res), DetailHouseModel.class);
					if (model != null && "0".equals(model.getRet())) {
						handler.sendMessage(handler.obtainMessage(
								RECEIVER_DETAIL_OK, model));
					} else {
						if (model != null) {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_DETAIL_ERR, model.getMsg()));
						} else {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_DETAIL_ERR, 
											getString(R.string.connection_data_err)));
						}
					}
				} catch (SocketException e) {
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_DETAIL_ERR, null));
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_DETAIL_ERR, getResources().getString(
									R.string.connection_ot)));
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(
							RECEIVER_DETAIL_ERR, getResources().getString(
									R.string.connection_err)));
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
	class DetailItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Users who are not logged in are sent to fragment 7 instead.
			UserData userData = new UserData(getActivity());
			if (userData.getIsLogin()) {
				RegRepModel model = AppData.gson.fromJson(
						userData.getUserData(), RegRepModel.class);
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					model.getEnddate();
					// The end date must match "yyyy-MM-dd HH:mm:ss". A parse failure, or a null
					// stored model, lands in the catch block and shows the account-error toast.
					Date stopDate = sdf.parse(model.getEnddate());
					String timeCode = AppData.checkEffectTime(stopDate.getTime());
					String permission = CheckUtil.checkPermission(model.getEtype(), list.get(position).getType());
					// Both checks passing fetches the detail. "noSysTime" requests the server time
					// and asks the user to retry. A valid time without permission shows the
					// NO_PERMISSION tip. Every other pairing, such as an expired time with any
					// permission, shows the OVER_TIME tip.
					if ("effectCode".equals(timeCode)
							&& "permissionOK".equals(permission)) {
						getHouseDetail(list.get(position).getId());
						openDialog("加载中");
					} else if ("noSysTime".equals(timeCode)) {
						IService.getSystemTimeForOne(getActivity());
						printMsg("同步服务器时间失败，请重试");
					}else if("noPermission".equals(permission) && "effectCode".equals(timeCode)){
						new VipTipDialog(getActivity(), R.style.menudialog, VipTipDialog.NO_PERMISSION).show();
					}	else {
						// 会员已过期的弹框
						new VipTipDialog(getActivity(), R.style.menudialog,
								VipTipDialog.OVER_TIME).show();
					}
				} catch (Exception e) {
					toast("帐号异常，请通知管理员");
					e.printStackTrace();
				}
			} else {
				((MainGroupActivity) getActivity())
						.switchToFragment(7);
			}
		}
	}

	@Override
	protected void doForHandle(Message msg) {
		switch (msg.what) {
		case RECEIVER_AREA_OK:
			closeDialog();
			model = (AreaModel) msg.obj;
			// The prepended "全部" entry with id "-1" matches the default currAid, so choosing index
			// 0 clears the area filter.
			if (model.getArea() != null && model.getArea().size() > 0) {
				AreaData data = new AreaData();
				data.setAreaname("全部");
				data.setId("-1");
				model.getArea().add(0, data);
				showAreaDialog();
			} else {
				toast("err");
			}
			break;

		case RECEIVER_AREA_ERR:
			if (msg.obj != null) {
				printMsg(msg.obj.toString());
			}
			closeDialog();
			break;

		case RECEIVER_HOUSE_OK: {
			SearchHouseModel model = (SearchHouseModel) msg.obj;
			// currPage advances even when the page comes back empty.
			currPage++;
			if (!isInit) {
				isInit = true;
			}
			// The header refresh is finished with 1 on success and 2 on error.
			myScrollGridView.updateFinish(1);
			if (model.getHouse() != null && model.getHouse().size() > 0) {
				list.addAll(model.getHouse());
				mAdapter.notifyDataSetChanged();
				if (model.getTotalpage() != null
						&& model.getTotalpage().length() > 0) {
					try {
						// A non-numeric totalpage sets 0, which stops further scroll loading.
						totalPage = Integer.parseInt(model.getTotalpage());
					} catch (Exception e) {
						totalPage = 0;
						e.printStackTrace();
					}
				} else {
					toast("服务器数据有误，请通知管理员");
				}
			} else {
				if (model.getHouse() != null) {
					toast("暂无数据");
				} else {
					toast("err");
				}
			}
			closeDialog();
			// Clearing the flag allows the next idle scroll at the end of the list to load again.
			if (isUpdate) {
				isUpdate = !isUpdate;
			}
			break;
		}

		case RECEIVER_HOUSE_ERR:
			if (msg.obj != null) {
				toast(msg.obj.toString());
			}
			if (isUpdate) {
				isUpdate = !isUpdate;
			}
			closeDialog();
			myScrollGridView.updateFinish(2);
			break;

		case RECEIVER_DETAIL_OK: {
			DetailHouseModel houseModel = (DetailHouseModel) msg.obj;
			// Copies the detail fields into a HouseData and passes it to HouseDetailActivity as
			// JSON under the "data" extra.
			if(houseModel != null){
				Intent intent = new Intent(getActivity(), HouseDetailActivity.class);
				Bundle bundle = new Bundle();
				HouseData data = new HouseData();
				data.setAaddress(houseModel.getAaddress());
				data.setAlinkman(houseModel.getAlinkman());
				data.setAlinktel(houseModel.getAlinktel());
				data.setAddress(houseModel.getAddress());
				data.setAtime(houseModel.getAtime());
				data.setAuctioneer(houseModel.getAuctioneer());
				data.setRemark(houseModel.getRemark());
				data.setPic(houseModel.getPic());
				data.setAuction(houseModel.getAuction());
				data.setHaddress(houseModel.getHaddress());
				data.setTitle(houseModel.getTitle());
				data.setLat(houseModel.getLat());
				data.setLng(houseModel.getLng());
				bundle.putString("data", AppData.gson.toJson(data));
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				toast("err");
			}
			closeDialog();
			break;
		}

		case RECEIVER_DETAIL_ERR:
			if (msg.obj != null) {
				toast(msg.obj.toString());
			}
			closeDialog();
			break;

		case CHOOSE_AREA:
			// A new area starts from page 1. arg1 indexes the cached list, including the prepended
			// entry, to get the button label.
			resetParams();
			areaButton.setText(model.getArea().get(msg.arg1).getAreaname());
			areaButton.setTag(msg.obj.toString());
			currAid = msg.obj.toString();
			getHouseInfo(currEtype, currAid);
			openDialog("获取中");
			break;

		default:
			break;
		}
	}

	/**
	 * 重置参数
	 */
	private void resetParams() {
		// Puts paging back at page 1 with an empty grid. Callers set the type or area afterwards
		// and then request.
		currPage = 1;
		list.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 打开dialog
	 */
	private void openDialog(String str) {
		// The dialog is shown before its text is set. A null text falls back to "请稍后".
		if (loadDialog != null) {
			loadDialog.show();
			if (str != null) {
				loadDialog.setText(str);
			} else {
				loadDialog.setText("请稍后");
			}
		}
	}

	/**
	 * 关闭dialog
	 */
	private void closeDialog() {
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
		}
	}

	private AbsListView.OnScrollListener updateListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only when scrolling stops on the last item, no load is running,
			// and pages remain. For example, with totalPage 3, page 3 arrives and sets currPage to
			// 4, and 4 > 3 stops further loads.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (!isUpdate
						&& view.getLastVisiblePosition() == mAdapter.getCount() - 1
						&& currPage <= totalPage) {
					isUpdate = true;
					PrintUtil.printMsg("res", "update");
					synchronized (new Object()) {
						getHouseInfo(currEtype, currAid);
						openDialog("加载中");
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	private MyScrollGridView.HeadUpdateListener myHeadListener = new MyScrollGridView.HeadUpdateListener() {

		@Override
		public void onHeadUpdate() {
			// Pull-to-refresh waits 300 ms, then reloads from page 1 with the current type and
			// area.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					resetParams();
					getHouseInfo(currEtype, currAid);
					openDialog("获取中");
				}
			}, 300);
		}
	};

	@Override
	public void onResume() {
		PrintUtil.printMsg("findBuild", "OnResume");
		// Every resume before the first successful page schedules the initial load 500 ms later.
		if (!isInit) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					getHouseInfo(currEtype, currAid);
					openDialog("获取中");
				}
			}, 500);
		}
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Becoming visible again restores the title, and the same initial load is retried if no
		// page has arrived yet.
		if (!hidden) {
			mBaseInterface.setTitleShow(true);
			mBaseInterface.setTitleTxt("房源检索");
			if (!isInit) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						getHouseInfo(currEtype, currAid);
						openDialog("获取中");
					}
				}, 500);
			}
		}
		super.onHiddenChanged(hidden);
	}
}
