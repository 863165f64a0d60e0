/*
 * Runs a two-step password recovery screen. The user first requests an SMS code for a phone
 * number, then sends the number and code for verification; on success a second panel asks for a
 * new password and its confirmation. Each network call runs on its own thread and posts a
 * Base64-encoded JSON "data" parameter. Results come back as message codes on handler, and
 * doForHandle uses them to swap panels, show toasts and dismiss the loading dialog. The regModel
 * returned by verification supplies the mid that submit sends, and a countdown thread blocks
 * repeat code requests through canRequest and coldTime.
 */
package com.alnovan.ui.member;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnovan.AppData;
import com.alnovan.R;
import com.alnovan.Util.Base64;
import com.alnovan.Util.HttpManager;
import com.alnovan.Util.PrintUtil;
import com.alnovan.base.BaseFragment;
import com.alnovan.base.BaseInterface;
import com.alnovan.dialog.LoadDialog;
import com.alnovan.model.CodeRequestModel;
import com.alnovan.model.Model;
import com.alnovan.model.PhoneAuthRequest;
import com.alnovan.model.RegRepModel;
import com.alnovan.model.SetPwdRequest;
import com.alnovan.ui.main.MainGroupActivity;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * 找回密码
 */
public class MemFindPwdFragment extends BaseFragment implements View.OnClickListener {

	private EditText phoneView;
	private EditText codeView;
	private EditText pwdView;
	private EditText pwdView2;
	private ImageView phoneClearButton;
	private ImageView pwdClearButton;
	private ImageView pwdClearButton2;
	private ImageView codeClearButton;
	private Button codeRequestButton;
	private Button nextButton;
	private Button sureButton;
	private LinearLayout phoneCodeLayout;
	private LinearLayout setPwdLayout;
	/**
	 * Gate for the code request button: false from a successful code request until the countdown
	 * handler sees coldTime at or below zero.
	 */
	private boolean canRequest;
	private LoadDialog loadDialog;
	/**
	 * Verification response, written on the sendCode thread and read by the sure button and the
	 * RECEIVER_OK case; its mid identifies the account whose password submit changes.
	 */
	private RegRepModel regModel;

	/**
	 * Connection shared by sendCode and submit. Each call closes any earlier one before opening
	 * its own, so starting one aborts the other if it is still running.
	 */
	private HttpManager manager;
	/**
	 * Connection used only by the SMS code request, held apart from manager so the dialog's cancel
	 * listener can close either one.
	 */
	private HttpManager codeManager;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_find_pwd, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The host activity must implement BaseInterface or this cast throws ClassCastException;
		// onResume later uses it to set the title.
		mBaseInterface = (BaseInterface) getActivity();
		phoneView = (EditText) view.findViewById(R.id.phoneEditView);
		pwdView = (EditText) view.findViewById(R.id.pwdEditView);
		codeView = (EditText) view.findViewById(R.id.codeEditView);
		pwdView2 = (EditText) view.findViewById(R.id.pwdEditView2);
		phoneClearButton = (ImageView) view.findViewById(R.id.phoneClearButton);
		pwdClearButton = (ImageView) view.findViewById(R.id.pwdClearButton);
		codeClearButton = (ImageView) view.findViewById(R.id.codeClearButton);
		pwdClearButton2 = (ImageView) view.findViewById(R.id.pwdClearButton2);
		codeRequestButton = (Button) view.findViewById(R.id.codeRequestButton);
		nextButton = (Button) view.findViewById(R.id.nextButton);
		sureButton = (Button) view.findViewById(R.id.sureButton);
		phoneCodeLayout = (LinearLayout) view.findViewById(R.id.phoneCodeLayout);
		setPwdLayout = (LinearLayout) view.findViewById(R.id.setPwdLayout);

		codeClearButton.setOnClickListener(this);
		pwdClearButton.setOnClickListener(this);
		phoneClearButton.setOnClickListener(this);
		pwdClearButton2.setOnClickListener(this);
		codeRequestButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);

		// The screen starts on the phone-and-code step; the password panel is shown only when
		// verification returns RECEIVER_OK.
		setPwdLayout.setVisibility(View.GONE);
		loadDialog = new LoadDialog(getActivity(), R.style.menudialog, "请稍等");
		// Cancelling the loading dialog closes whichever connection is open. The request threads
		// treat a SocketException with message "Socket closed" as this case and post a null obj,
		// so no error toast follows a cancel.
		loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(codeManager != null){
					codeManager.closeConnection();
					codeManager = null;
				}
				if(manager != null){
					manager.closeConnection();
					manager = null;
				}
			}
		});
		canRequest = true;
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A null regModel means no verification response has arrived yet. Passwords are trimmed
		// and need at least 6 characters and an exact match: "abc12" fails on length, and "abc123"
		// against "abc124" fails as a mismatch.
		case R.id.sureButton:
			if(regModel != null){
				String pwd = pwdView.getText().toString().trim();
				String pwd2 = pwdView2.getText().toString().trim();
				if(pwd.length() < 6){
					printMsg("密码不能少于6位");
					break;
				}
				if(!pwd.equals(pwd2)){
					printMsg("两次密码不一样");
					break;
				}
				submit(regModel.getMid(), pwd, pwd2);
				openDialog("请稍后");
			}else{
				printMsg("err");
			}
			break;
		case R.id.phoneClearButton:
			phoneView.setText("");
			break;
		case R.id.codeClearButton:
			codeView.setText("");
			break;
		case R.id.codeRequestButton:
			// Ignored while the countdown runs. The only check on the phone is that its trimmed
			// text has 11 or more characters.
			if(canRequest){
				String phone = phoneView.getText().toString().trim();
				if(phone.length() < 11){
					printMsg("请输出正确的手机号码");
					break;
				}
				getVeriCode(phone);
				openDialog("请稍后");
			}else {
				printMsg("验证码正在路上，请稍等");
			}
			break;
		// Verification does not look at canRequest, so it can run during the countdown. It needs a
		// phone of at least 11 trimmed characters and a non-empty code.
		case R.id.nextButton:
			String phone = phoneView.getText().toString().trim();
			String code = codeView.getText().toString().trim();
			if(phone.length() < 11){
				printMsg("请输入正确的手机号码");
				break;
			}
			if(code.length() == 0){
				printMsg("请输入正确的验证码");
				break;
			}
			sendCode(phone, code);
			openDialog("请稍后");
			break;
		case R.id.pwdClearButton:
			pwdView.setText("");
			break;
		case R.id.pwdClearButton2:
			pwdView2.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * @Description: 获取验证码
	 */
	private void getVeriCode(final String mobile) {
		// Serializes the request with AppData.gson, Base64-encodes it as the "data" field and
		// Base64-decodes the reply before parsing. A ret of "0" counts as success; any other
		// parsed reply shows its msg, and an unparseable one shows a generic data error.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(codeManager != null){
						codeManager.closeConnection();
						codeManager = null;
					}
					codeManager = new HttpManager();
					CodeRequestModel requestModel = new CodeRequestModel();
					requestModel.setMobileno(mobile);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", Base64.encode(AppData.gson.toJson(requestModel))));
					//请求地址
					String url = "http://203.0.113.13:8088/self/sms.do";
					PrintUtil.printMsg("url:", url);
					String res = codeManager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(res));
					// Parsed as RegRepModel but only ret and msg are read here, so the base Model
					// type is enough.
					Model model = AppData.gson.fromJson(Base64.decode(res), RegRepModel.class);
					if(model != null && "0".equals(model.getRet())){
						handler.sendMessage(handler.obtainMessage(RECEIVER_CODE_OK, model));
					}else if(model != null){
						handler.sendMessage(handler.obtainMessage(RECEIVER_CODE_ERR, model.getMsg()));
					}else {
						handler.sendMessage(handler.obtainMessage(RECEIVER_CODE_ERR, getString(R.string.connection_data_err)));
					}
				}catch (SocketException ex) {
					// This catch posts RECEIVER_ERR rather than RECEIVER_CODE_ERR. Both cases
					// toast a non-null obj and close the dialog, so the visible result is the
					// same.
					if("Socket closed".equals(ex.getMessage())){
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, null));
					}else {
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, getString(R.string.connection_serv_err)));
					}
					ex.printStackTrace();
				} catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_CODE_ERR, getResources().getString(R.string.connection_ot)));
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_CODE_ERR, getResources().getString(R.string.connection_err)));
					e.printStackTrace();
				} finally{
					// Clearing the field on every path lets the cancel listener and the next
					// request see that no connection is open.
					if(codeManager != null){
						codeManager.closeConnection();
						codeManager = null;
					}
				}
			}
		}).start();
	}

	/**
	 * @Description: 验证短信验证码
	 */
	private void sendCode(final String phone, final String code) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(manager != null){
						manager.closeConnection();
						manager = null;
					}
					manager = new HttpManager();
					PhoneAuthRequest requestModel = new PhoneAuthRequest();
					requestModel.setMobileno(phone);
					requestModel.setCheckno(code);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", Base64.encode(AppData.gson.toJson(requestModel))));
					//请求地址
					String url = "http://203.0.113.13:8088/self/forget.do";
					PrintUtil.printMsg("url:", url);
					String res = manager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(res));
					// Assigned from every parsed reply, including failures, so regModel may be
					// non-null with a ret other than "0". If an exception is thrown before this
					// line, the previous value stays.
					regModel = AppData.gson.fromJson(Base64.decode(res), RegRepModel.class);
					if(regModel != null && "0".equals(regModel.getRet())){
						handler.sendMessage(handler.obtainMessage(RECEIVER_OK, regModel));
					}else if(regModel != null){
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, regModel.getMsg()));
					}else {
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, getString(R.string.connection_data_err)));
					}
				}catch (SocketException ex) {
					if("Socket closed".equals(ex.getMessage())){
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, null));
					}else {
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, getString(R.string.connection_serv_err)));
					}
					ex.printStackTrace();
				} catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, getResources().getString(R.string.connection_ot)));
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, getResources().getString(R.string.connection_err)));
					e.printStackTrace();
				} finally{
					if(manager != null){
						manager.closeConnection();
						manager = null;
					}
				}
			}
		}).start();
	}

	/**
	 * @Description: 修改密码
	 */
	private void submit(final String mid, final String pwd, final String pwd2) {
		// Sends mid together with both passwords. It shares manager with sendCode, so it first
		// closes any verification connection still open.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(manager != null){
						manager.closeConnection();
						manager = null;
					}
					manager = new HttpManager();
					SetPwdRequest requestModel = new SetPwdRequest();
					requestModel.setMid(mid);
					requestModel.setNewpassword(pwd);
					requestModel.setConfirmpassword(pwd2);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", Base64.encode(AppData.gson.toJson(requestModel))));
					//请求地址
					String url = "http://203.0.113.13:8088/self/newpwd.do";
					PrintUtil.printMsg("url:", url);
					String res = manager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(res));
					Model model = AppData.gson.fromJson(Base64.decode(res), Model.class);
					if(model != null && "0".equals(model.getRet())){
						handler.sendMessage(handler.obtainMessage(RECEIVER_SUBMIT_OK, model));
					}else if(model != null){
						handler.sendMessage(handler.obtainMessage(RECEIVER_SUBMIT_ERR, model.getMsg()));
					}else {
						handler.sendMessage(handler.obtainMessage(RECEIVER_SUBMIT_ERR, getString(R.string.connection_data_err)));
					}
				}catch (SocketException ex) {
					// Unlike the other two requests, every SocketException here posts a null obj,
					// so the handler only closes the dialog and shows no toast.
					handler.sendMessage(handler.obtainMessage(RECEIVER_SUBMIT_ERR, null));
					ex.printStackTrace();
				} catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_SUBMIT_ERR, getResources().getString(R.string.connection_ot)));
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_SUBMIT_ERR, getResources().getString(R.string.connection_err)));
					e.printStackTrace();
				} finally{
					if(manager != null){
						manager.closeConnection();
						manager = null;
					}
				}
			}
		}).start();
	}

	/**
	 * Message codes dispatched in doForHandle; they only need to differ from one another.
	 * RECEIVER_CODE_TIME marks countdown ticks.
	 */
	private final int RECEIVER_CODE_OK = 1;
	private final int RECEIVER_CODE_ERR = 2;
	private final int RECEIVER_OK = 3;
	private final int RECEIVER_ERR = 5;
	private final int RECEIVER_SUBMIT_OK = 6;
	private final int RECEIVER_SUBMIT_ERR = 7;
	private final int RECEIVER_CODE_TIME = 2184;
	/**
	 * Seconds left before another code request. It is set to 30 on success, decremented by the
	 * countdown thread and read by the handler when it processes each tick.
	 */
	private int coldTime;
	@Override
	protected void doForHandle(Message msg) {
		switch (msg.what) {
		// A successful code request disables further requests and starts a 30-second countdown.
		case RECEIVER_CODE_OK:
			toast("获取验证码成功");
			canRequest = false;
			coldTime = 30;
			coldCodeTime();
			closeDialog();
			break;
		case RECEIVER_CODE_ERR:
			if(msg.obj != null){
				Toast.makeText(getActivity(), msg.obj.toString(), 1000).show();
			}
			closeDialog();
			break;
		// The panels are swapped only here; regModel was set by the same thread before this
		// message was sent.
		case RECEIVER_OK:
			if(regModel != null){
				setPwdLayout.setVisibility(View.VISIBLE);
				phoneCodeLayout.setVisibility(View.GONE);
			}else{
				printMsg("err");
			}
			closeDialog();
			break;
		case RECEIVER_ERR:
			if(msg.obj != null){
				Toast.makeText(getActivity(), msg.obj.toString(), 1000).show();
			}
			closeDialog();
			break;
		case RECEIVER_SUBMIT_OK:
			toast("修改密码成功");
			closeDialog();
			((MainGroupActivity)getActivity()).switchToFragment(7);
			break;
		case RECEIVER_SUBMIT_ERR:
			if(msg.obj != null){
				toast(msg.obj.toString());
			}
			closeDialog();
			break;
		// Each tick relabels the button, for example "30秒在获取", down to "1秒在获取". A tick handled
		// once coldTime is at or below zero restores the label and re-enables requests.
		case RECEIVER_CODE_TIME:
			if(coldTime <= 0){
				canRequest = true;
				codeRequestButton.setText("获取验证码");
			}else{
				codeRequestButton.setText(coldTime + "秒在获取");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @Description:冷点获取验证码时间
	 */
	private void coldCodeTime() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The thread posts a tick, sleeps one second, then decrements. Starting from 30 it
				// posts ticks for 30 down to 0, about 31 seconds in all, and exits when coldTime
				// reaches -1.
				while(coldTime >= 0) {
					try {
						handler.sendEmptyMessage(RECEIVER_CODE_TIME);
						Thread.sleep(1000);
						--coldTime;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public void onResume() {
		// Set on every resume, so the title is restored after returning from another screen.
		mBaseInterface.setTitleShow(true);
		mBaseInterface.setTitleTxt("找回密码");
		super.onResume();
	}

	/**
	 * @Description:打开dialog
	 * @param msg
	 */
	private void openDialog(String msg){
		// If msg is null, "请稍后" is shown instead. Nothing happens if the dialog was never created.
		if (loadDialog != null) {
			loadDialog.show();
			if(msg != null){
				loadDialog.setText(msg);
			}else{
				loadDialog.setText("请稍后");
			}
		}
	}
	/**
	 * @Description:关闭dialog
	 */
	private void closeDialog(){
		// Checking isShowing lets several result messages call this without dismissing twice.
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
		}
	}

}
