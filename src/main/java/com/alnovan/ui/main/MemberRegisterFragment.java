/*
 * Member registration screen: the user enters a phone number, password and verification code and
 * picks one of two radio options, then the fragment checks the input and posts it to a server on a
 * background thread. Requesting a code and registering each start their own worker thread. Each
 * thread keeps its HttpManager in a field, sends the model as JSON through Base64.encode in one
 * "data" parameter, decodes the reply and sends a what code through handler, which doForHandle
 * acts on. A loading dialog stays up while a request runs, and cancelling it closes any open
 * connection. After a code is sent, a countdown thread blocks new code requests for about 31
 * seconds.
 */
package com.alnovan.ui.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import com.alnovan.model.RegRepModel;
import com.alnovan.model.RegRequestModel;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class MemberRegisterFragment extends BaseFragment implements
		View.OnClickListener {
	private EditText phoneView, pwdView, codeView;
	private ImageView phoneClearButton, pwdClearButton, codeClearButton;
	private Button codeRequestButton, regButton;
	private RadioGroup group;
	/**
	 * The worker thread sets and clears this, and the dialog's cancel listener also closes and
	 * clears it, so each side null-checks it first; manager below works the same way for
	 * registration.
	 */
	private HttpManager codeManager;
	private HttpManager manager;
	private LoadDialog loadDialog;
	/**
	 * Gate for the code button: true after onViewCreated and when the countdown ends, false from a
	 * successful code reply until then.
	 */
	private boolean canRequest;
	/**
	 * Seconds left in the code cooldown; doForHandle sets it and the countdown thread counts it
	 * down.
	 */
	private int coldTime;
	/**
	 * These what codes share handler with the countdown's 2184 and 2185, so the values must stay
	 * distinct.
	 */
	private final int RECEIVER_CODE_OK = 1;
	private final int RECEIVER_CODE_ERR = 2;
	private final int RECEIVER_OK = 3;
	private final int RECEIVER_ERR = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_register, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The host activity must implement BaseInterface or this cast throws; onResume depends on
		// mBaseInterface being set here first.
		mBaseInterface = (BaseInterface) getActivity();
		phoneView = (EditText) view.findViewById(R.id.phoneEditView);
		pwdView = (EditText) view.findViewById(R.id.pwdEditView);
		codeView = (EditText) view.findViewById(R.id.codeEditView);
		phoneClearButton = (ImageView) view.findViewById(R.id.phoneClearButton);
		pwdClearButton = (ImageView) view.findViewById(R.id.pwdClearButton);
		codeClearButton = (ImageView) view.findViewById(R.id.codeClearButton);
		codeRequestButton = (Button) view.findViewById(R.id.codeRequestButton);
		regButton = (Button) view.findViewById(R.id.regButton);
		group = (RadioGroup) view.findViewById(R.id.radioGroup1);
		codeRequestButton.setOnClickListener(this);
		regButton.setOnClickListener(this);
		phoneClearButton.setOnClickListener(this);
		pwdClearButton.setOnClickListener(this);
		codeClearButton.setOnClickListener(this);
		loadDialog = new LoadDialog(getActivity(), R.style.menudialog, "请稍等");
		// Cancelling the dialog closes both connections so a pending request ends early; the
		// worker's finally block may then find its field already null and skip its own close.
		loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (codeManager != null) {
					codeManager.closeConnection();
					codeManager = null;
				}
				if (manager != null) {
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
		case R.id.phoneClearButton:
			phoneView.setText("");
			break;
		case R.id.codeClearButton:
			codeView.setText("");
			break;
		case R.id.codeRequestButton:
			// While canRequest is false, repeated taps only show a notice and start no second
			// request.
			if (canRequest) {
				String phone = phoneView.getText().toString().trim();
				// Only the length is checked: a 10-character entry is rejected, while any entry of
				// 11 or more characters passes, digits or not.
				if (phone.length() < 11) {
					printMsg("请输出正确的手机号码");
					return;
				}
				getVeriCode(phone);
				openDialog("请稍后");
			} else {
				printMsg("验证码正在路上，请稍等");
			}
			break;
		case R.id.pwdClearButton:
			pwdView.setText("");
			break;
		case R.id.regButton:
			String phone = phoneView.getText().toString().trim();
			String pwd = pwdView.getText().toString().trim();
			String code = codeView.getText().toString().trim();
			if (phone.length() < 11) {
				printMsg("请输出正确的手机号码");
				return;
			}
			if (pwd.length() < 6) {
				printMsg("密码不能少于6位");
				return;
			}
			if (code.length() == 0) {
				printMsg("验证码不能为空");
				return;
			}
			String etype = "1";
			// With no button checked the id is -1, which matches neither case, so etype keeps its
			// default "1".
			switch (group.getCheckedRadioButtonId()) {
			case R.id.radio0:
				etype = "1";
				break;
			case R.id.radio1:
				etype = "2";
				break;
			}
			regMsg(phone, pwd, code, etype);
			openDialog("注册中");
			break;
		}
	}

	private void getVeriCode(final String mobile) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A code request still in flight from an earlier tap is closed first, so the
					// field holds only the newest connection.
					if (codeManager != null) {
						codeManager.closeConnection();
						codeManager = null;
					}
					codeManager = new HttpManager();
					CodeRequestModel requestModel = new CodeRequestModel();
					requestModel.setMobileno(mobile);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", Base64
							.encode(AppData.gson.toJson(requestModel))));
					String url = "http://203.0.113.10:8088/self/sms.do";
					PrintUtil.printMsg("url:", url);
					String res = codeManager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(res));
					Model model = AppData.gson.fromJson(Base64.decode(res),
							Model.class);
					// A ret of "0" means success; any other ret shows the server's msg, and a null
					// model falls back to the connection_data_err text.
					if (model != null && "0".equals(model.getRet())) {
						handler.sendMessage(handler.obtainMessage(
								RECEIVER_CODE_OK, model));
					} else {
						if (model != null) {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_CODE_ERR, model.getMsg()));
						} else {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_CODE_ERR,
									getString(R.string.connection_data_err)));
						}
					}
				} catch (SocketException e) {
					// A "Socket closed" error sends a null obj, so doForHandle shows no toast and
					// only closes the dialog; this path uses RECEIVER_ERR, which also closes the
					// dialog.
					if ("Socket closed".equals(e.getMessage())) {
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR,
								null));
					} else {
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR,
								getString(R.string.connection_serv_err)));
					}
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_CODE_ERR,
							getResources().getString(R.string.connection_ot)));
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(RECEIVER_CODE_ERR,
							getResources().getString(R.string.connection_err)));
					e.printStackTrace();
				} finally {
					// Runs on success and on every error, so the connection is released and the
					// field cleared whatever the outcome.
					if (codeManager != null) {
						codeManager.closeConnection();
						codeManager = null;
					}
				}
			}
		});
		th.start();
	}

	private void regMsg(final String mobile, final String pwd,
			final String code, final String etype) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Same rule as the code request: any earlier registration connection is closed
					// before a new one is made.
					if (manager != null) {
						manager.closeConnection();
						manager = null;
					}
					manager = new HttpManager();
					RegRequestModel requestModel = new RegRequestModel();
					requestModel.setMobileno(mobile);
					requestModel.setPassword(pwd);
					requestModel.setCheckno(code);
					requestModel.setEtype(etype);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", Base64
							.encode(AppData.gson.toJson(requestModel))));
					String url = "http://203.0.113.10:8088/self/reg.do";
					PrintUtil.printMsg("url:", url);
					String res = manager.requestForPost(url, params);
					PrintUtil.printMsg("res:", Base64.decode(res));
					RegRepModel model = AppData.gson.fromJson(
							Base64.decode(res), RegRepModel.class);
					// Success needs ret "0"; otherwise the server msg or connection_data_err is
					// passed to RECEIVER_ERR for a toast.
					if (model != null && "0".equals(model.getRet())) {
						handler.sendMessage(handler.obtainMessage(RECEIVER_OK,
								model));
					} else {
						if (model != null) {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_ERR, model.getMsg()));
						} else {
							handler.sendMessage(handler.obtainMessage(
									RECEIVER_ERR,
									getString(R.string.connection_data_err)));
						}
					}
				} catch (SocketException e) {
					// As in getVeriCode, a null obj here closes the dialog silently with no toast.
					if ("Socket closed".equals(e.getMessage())) {
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR,
								null));
					} else {
						handler.sendMessage(handler.obtainMessage(RECEIVER_ERR,
								getString(R.string.connection_serv_err)));
					}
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
					if (manager != null) {
						manager.closeConnection();
						manager = null;
					}
				}
			}
		});
		th.start();
	}

	@Override
	protected void doForHandle(Message msg) {
		switch (msg.what) {
		case RECEIVER_CODE_OK:
			toast("获取验证码成功");
			// Example: coldTime 30 gives ticks showing 30 down to 1 on the button, then a silent
			// tick at 0, then 2185 after about 31 seconds re-enables requests.
			canRequest = false;
			coldTime = 30;
			coldCodeTime();
			closeDialog();
			break;
		case RECEIVER_CODE_ERR:
			// A null obj skips the toast, but the dialog is still closed.
			if (msg.obj != null) {
				Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
			closeDialog();
			break;
		// countdown tick
		case 2184:
			if (coldTime > 0) {
				codeRequestButton.setText(coldTime + "秒在获取");
			}
			break;
		// countdown finished
		case 2185:
			canRequest = true;
			codeRequestButton.setText("获取验证码");
			break;
		// The host must be a MainGroupActivity or this cast throws; the dialog is closed before
		// the switch.
		case RECEIVER_OK:
			closeDialog();
			((MainGroupActivity) getActivity()).switchToFragment(7);
			break;
		case RECEIVER_ERR:
			if (msg.obj != null) {
				Toast.makeText(getActivity(), msg.obj.toString(), 1000).show();
			}
			closeDialog();
			break;
		}
	}

	/**
	 * Sends a tick, sleeps one second and decrements, so the loop runs once for each value from
	 * coldTime down to 0 before sending 2185.
	 */
	private void coldCodeTime() {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// The tick at 0 is sent but not shown, because doForHandle only updates the text
				// while coldTime is above 0.
				while (coldTime >= 0) {
					try {
						handler.sendEmptyMessage(2184);
						Thread.sleep(1000);
						--coldTime;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				handler.sendEmptyMessage(2185);
			}
		});
		th.start();
	}

	@Override
	public void onResume() {
		// Runs on every resume, so the title is set again when the user comes back to this screen.
		mBaseInterface.setTitleShow(true);
		mBaseInterface.setTitleTxt("会员注册");
		super.onResume();
	}

	/**
	 * A null str falls back to the default waiting text; nothing happens if loadDialog was never
	 * created.
	 */
	private void openDialog(String str) {
		if (loadDialog != null) {
			loadDialog.show();
			if (str != null) {
				loadDialog.setText(str);
			} else {
				loadDialog.setText("请稍后");
			}
		}
	}

	private void closeDialog() {
		// Each reply path calls this, so the isShowing check keeps a second dismiss off a dialog
		// that is already closed.
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
		}
	}
}
