/*
 * Shows the member login screen: it checks the phone and password input, then posts a
 * Base64-encoded JSON request on a background thread and hands the outcome to doForHandle through
 * handler as RECEIVER_OK or RECEIVER_ERR. On success it saves the response in UserData and
 * switches MainGroupActivity to fragment 3, passing the response as JSON. Failures show a toast.
 * The manager field is shared by the worker thread and the loading dialog's cancel listener, and
 * either one may close the connection. onViewCreated must run before clicks or onHiddenChanged,
 * because it binds the views and mBaseInterface.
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
import android.widget.TextView;
import android.widget.Toast;

import com.alnovan.AppData;
import com.alnovan.R;
import com.alnovan.Util.Base64;
import com.alnovan.Util.HttpManager;
import com.alnovan.Util.PrintUtil;
import com.alnovan.base.BaseFragment;
import com.alnovan.base.BaseInterface;
import com.alnovan.data.UserData;
import com.alnovan.dialog.LoadDialog;
import com.alnovan.model.RegRepModel;
import com.alnovan.model.RegRequestModel;
import com.alnovan.ui.main.MainGroupActivity;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class MemberLoginFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Message codes handled by doForHandle; in this class login only ever sends RECEIVER_OK and
	 * RECEIVER_ERR.
	 */
	private final int RECEIVER_CODE_OK = 1;
	private final int RECEIVER_CODE_ERR = 2;
	private final int RECEIVER_OK = 3;
	private final int RECEIVER_ERR = 5;
	
	private EditText  phoneView;
	private EditText pwdView;
	private ImageView phoneClearButton;
	private ImageView pwdClearButton;
	private TextView registerButton;
	private TextView findPwdButton;
	private Button loginButton;
	/**
	 * manager holds the login connection; the worker's finally block and the dialog cancel
	 * listener both reset it to null, so every use checks it for null first.
	 */
	private HttpManager manager, codeManager;
	private LoadDialog loadDialog;//dialog
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_login, null,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mBaseInterface=(BaseInterface)getActivity();
		mBaseInterface.setTitleShow(true);
		phoneView=(EditText)view.findViewById(R.id.phoneEditView);
		pwdView=(EditText)view.findViewById(R.id.pwdEditView);
		phoneClearButton=(ImageView)view.findViewById(R.id.phoneClearButton);
		pwdClearButton=(ImageView)view.findViewById(R.id.pwdClearButton);
		registerButton=(TextView)view.findViewById(R.id.registerButton);
		findPwdButton=(TextView)view.findViewById(R.id.findPwdButton);
		loginButton=(Button) view.findViewById(R.id.loginButton);
		registerButton.setOnClickListener(this);
		findPwdButton.setOnClickListener(this);
		phoneClearButton.setOnClickListener(this);
		pwdClearButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		loadDialog=new LoadDialog(getActivity(), R.style.menudialog, "请稍等");
		// Cancelling the dialog closes any open connection so that a pending request is abandoned;
		// see the "Socket closed" branch in login.
		loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(codeManager!=null){
					codeManager.closeConnection();
					codeManager=null;
				}
				if(manager!=null){
					manager.closeConnection();
					manager=null;
				}
			}
		});
		mBaseInterface.setTitleShow(true);
		mBaseInterface.setTitleTxt("会员登录");
		PrintUtil.printMsg("login", "create:"+(savedInstanceState!=null));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registerButton:
			((MainGroupActivity)getActivity()).switchToFragment(2);
			break;
		case R.id.loginButton:
			String phone=phoneView.getText().toString().trim();
			String pwd=pwdView.getText().toString().trim();
			// Only lengths are checked, after trimming: a 10-character phone or a 5-character
			// password stops here with a prompt, and no request is sent.
			if(phone.length()<11){
				printMsg("请输出正确的手机号码");
				return;
			}
			if(pwd.length()<6){
				printMsg("密码不能少于6位");
				return;
			}
			// The request thread and the dialog both start from this click, so the dialog stays up
			// until doForHandle closes it.
			login(phone, pwd);
			openDialog("登录中");
			break;
		case R.id.phoneClearButton:
			phoneView.setText("");
			break;
		case R.id.pwdClearButton:
			pwdView.setText("");
			break;
		case R.id.findPwdButton:
			((MainGroupActivity)getActivity()).switchToFragment(1);
			break;
		default:
			break;
		}
	}

	private void login(final String mobile,final String pwd){
		Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Closes a connection left over from an earlier login before opening a new
					// one, so repeated taps do not keep two connections open.
					if(manager!=null){
						manager.closeConnection();
						manager=null;
					}
					manager=new HttpManager();
					RegRequestModel requestModel=new RegRequestModel();
					requestModel.setMobileno(mobile);
					requestModel.setPassword(pwd);
					List<NameValuePair> params = new ArrayList<>();
					// The request goes out as one form field, "data", whose value is the model
					// serialized by gson and then Base64-encoded. The response is also Base64 and
					// is decoded before parsing.
					params.add(new BasicNameValuePair("data", Base64.encode(AppData.gson.toJson(requestModel))));
					String url="http://203.0.113.10:8088/self/login.do";
					PrintUtil.printMsg("url:", url);
					String res=manager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(res));
					RegRepModel model=AppData.gson.fromJson(Base64.decode(res), RegRepModel.class);
					// A ret of "0" counts as success. Any other ret sends the server's msg, and a
					// null model sends the generic data-error string.
					if(model!=null&&"0".equals(model.getRet())){
						handler.sendMessage(handler.obtainMessage(RECEIVER_OK, model));
					}else {
						if(model!=null)
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, model.getMsg()));
						else {
							handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, getString(R.string.connection_data_err)));
						}
					}
				} catch (SocketException e) {
					// A "Socket closed" message is treated as a user cancel: the null obj makes
					// doForHandle close the dialog without showing a toast.
					if("Socket closed".equals(e.getMessage())){
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, null));
					}else {
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, getString(R.string.connection_serv_err)));
					}
					e.printStackTrace();
				}catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, getResources().getString(R.string.connection_ot)));
					e.printStackTrace();
				}catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_ERR, getResources().getString(R.string.connection_err)));
					e.printStackTrace();
				}finally{
					// Releases the connection on every path, after success and after any caught
					// exception.
					if(manager!=null){
						manager.closeConnection();
						manager=null;
					}
				}
			}
		});
		thread.start();
	}

	@Override
	protected void doForHandle(Message msg) {
		switch (msg.what) {
		case RECEIVER_OK:
			RegRepModel regModel=(RegRepModel) msg.obj;
			toast("登录成功");
			// Stores the login flag and the full response JSON, then passes the same JSON under
			// the key "data" to fragment 3.
			UserData userData=new UserData(getActivity());
			userData.setIsLogin(true);
			userData.setUserData(AppData.gson.toJson(regModel));
			closeDialog();
			MainGroupActivity mainActivity=(MainGroupActivity)getActivity();
			Bundle data=new Bundle();
			data.putString("data", AppData.gson.toJson(regModel));
			mainActivity.switchToFragment(3, data);
			break;
		case RECEIVER_ERR:
			// A null obj, as sent after a cancelled request, skips the toast but still dismisses
			// the dialog.
			if(msg.obj != null)
			Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			closeDialog();
			break;
		case RECEIVER_CODE_ERR:
			if(msg.obj != null)
			Toast.makeText(getActivity(), msg.obj.toString(), 1000).show();
			closeDialog();
			break;
		case RECEIVER_CODE_OK:
			closeDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * 弹出DIALOG
	 * @param msg
	 */
	private void openDialog(String msg){
		if(loadDialog!=null){
			loadDialog.show();
			// A null msg falls back to a default wait text.
			if(msg!=null)
			loadDialog.setText(msg);
			else {
				loadDialog.setText("请稍后");
			}
		}
	}
	
	/**
	 * 关闭DIALOG
	 */
	private void closeDialog(){
		// The isShowing check lets this run more than once, for example after the dialog was
		// already cancelled.
		if(loadDialog!=null&&loadDialog.isShowing())
		loadDialog.dismiss();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Re-applies the title bar and its text each time the fragment becomes visible again after
		// being hidden.
		if(!hidden){
			mBaseInterface.setTitleShow(true);
			mBaseInterface.setTitleTxt("会员登录");
		}
		super.onHiddenChanged(hidden);
	}
}
