/*
 * Shows the details of one refund order, identified by the "o_id" extra of the launching intent.
 * onCreate binds the views and calls getData, which starts a GetRefundDesTask only when a network
 * is available and no task is pending. The task posts the stored member id and token with the bill
 * id, parses the reply off the UI thread into its own fields, and onPostExecute copies those
 * fields into the views. The split image list is kept in maps so that tapping a thumbnail can open
 * imagesActivity at the same index.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**********************************
 * 
 * 退货详情处理 
 **********************************/
public class refundDesActivity extends Activity  implements View.OnClickListener  {
	//标题栏
	private TextView tv_title;
	private TextView tv_back;
	//控件
	private ImageView iv_map;
	private TextView tv_name;
	private TextView tv_ocancel;
	private TextView tv_oid;
	private TextView tv_time;
	private TextView tv_remark;
	private LinearLayout ll_map_one;
	private LinearLayout ll_map_two;
	private ImageView iv_map_one;
	private ImageView iv_map_two;
	private ImageView iv_map_three;
	private ImageView iv_map_four;
	private ImageView iv_map_five;
	private ImageView iv_map_six;
	/**
	 * Slot order 0 to 5 matches both the indices passed to viewBigMap in onClick and the positions
	 * in maps, so a tapped thumbnail opens the image it shows.
	 */
	private ImageView[] imageViews;
	//属性变量
	private SharePreferences isPreferences;
	//定义一个任务
	private GetRefundDesTask iGetRefundDesTask=null;
	
	/**
	 * Sent to the server as bill_id and also shown in tv_oid.
	 */
	private String o_id;//订单id
	/**
	 * Stays null until a successful load, so a tap before then passes a null image_urls extra.
	 */
	private String[] maps;
	/**
	 * Passed to the Function image loaders with each request.
	 */
	private String TAG="selectDes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.refund_des);
		isPreferences=new SharePreferences(refundDesActivity.this);
		Intent itn=this.getIntent();
		Bundle extras = itn.getExtras();
		// The launching intent must carry extras; with none, getExtras returns null and this line
		// throws.
		o_id = extras.getString("o_id");
		//标题栏
		tv_back=(TextView)this.findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this) ;//点击事件调用 this
		tv_title=(TextView)this.findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_refund_des));
		//控件
		iv_map=(ImageView)this.findViewById(R.id.iv_map);
		tv_name=(TextView)this.findViewById(R.id.tv_name);
		tv_ocancel=(TextView)this.findViewById(R.id.tv_ocancel);
		tv_oid=(TextView)this.findViewById(R.id.tv_oid);
		tv_time=(TextView)this.findViewById(R.id.tv_time);
		tv_remark=(TextView)this.findViewById(R.id.tv_remark);
		//是否显示第二行
		ll_map_one=(LinearLayout)this.findViewById(R.id.ll_map_one);
		ll_map_two=(LinearLayout)this.findViewById(R.id.ll_map_two);
		iv_map_one=(ImageView)this.findViewById(R.id.iv_map_one);
		iv_map_two=(ImageView)this.findViewById(R.id.iv_map_two);
		iv_map_three=(ImageView)this.findViewById(R.id.iv_map_three);
		iv_map_four=(ImageView)this.findViewById(R.id.iv_map_four);
		iv_map_five=(ImageView)this.findViewById(R.id.iv_map_five);
		iv_map_six=(ImageView)this.findViewById(R.id.iv_map_six);
		//定义事件
		imageViews=new ImageView[6];
		imageViews[0]=iv_map_one;
		imageViews[1]=iv_map_two;
		imageViews[2]=iv_map_three;
		imageViews[3]=iv_map_four;
		imageViews[4]=iv_map_five;
		imageViews[5]=iv_map_six;
		imageViews[0].setOnClickListener(this);
		imageViews[1].setOnClickListener(this);
		imageViews[2].setOnClickListener(this);
		imageViews[3].setOnClickListener(this);
		imageViews[4].setOnClickListener(this);
		imageViews[5].setOnClickListener(this);
		// The load starts only after all views are bound, because onPostExecute writes to them.
		getData();
	}

	/**处理点击**/
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.iv_map_one:
				viewBigMap(0);
				break;
			case R.id.iv_map_two:
				viewBigMap(1);
				break;
			case R.id.iv_map_three:
				viewBigMap(2);
				break;
			case R.id.iv_map_four:
				viewBigMap(3);
				break;
			case R.id.iv_map_five:
				viewBigMap(4);
				break;
			case R.id.iv_map_six:
				viewBigMap(5);
				break;
		  }
		}
	//浏览大图
	private void viewBigMap(int index){
		try{
			Intent  mIntent = new Intent(this, imagesActivity.class);
			mIntent.putExtra("image_index", index);
			mIntent.putExtra("image_urls", maps); 
			startActivity(mIntent);
		}catch(Exception e){
			// A failed launch is dropped without feedback.
			return;
		}
	}
	
	//此处执行调用数据
	public void getData(){
		//检查网络
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink),this,0);
		}else{
			// A non-null task means a request is still running, so a repeated call does nothing;
			// onPostExecute clears the field, which allows a later reload.
			if(this.iGetRefundDesTask==null){
				this.iGetRefundDesTask =new GetRefundDesTask();
				//将调用服务器
				this.iGetRefundDesTask.execute();
			}
		}
	}
	
	private class GetRefundDesTask extends AsyncTask<String, Void, String>{
		final ProgressDialog pd=new ProgressDialog(refundDesActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		String rfd_maps;
		String rfd_reason;
		String rfd_apply_content;
		String service_name;
		String service_logo;
		String rfd_apply_addtime;
		JSONObject jobj=null;
		int errcode=0;
		
		//任务开始前UI处理
		@Override
		protected void onPreExecute() {
				pd.setIndeterminate(true);
				pd.setMessage(getString(R.string.tv_data_loading));
				// Cancelling the dialog only dismisses it; the background request keeps running
				// and onPostExecute still fills the views.
				pd.setCancelable(true);
				pd.show();
				errorString=null;
				/**设置HTTP参数**/
				this.paramsList = new ArrayList<NameValuePair>();
				// Preferences are read here, on the UI thread, before doInBackground runs; a
				// missing mid or mtoken is sent as an empty string.
				paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
				paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
				paramsList.add(new BasicNameValuePair("bill_id",o_id));
		}//定义后台数据
		@Override
		protected String doInBackground(String... params) {
			String re=httpUtil.queryStringForPost("my_rfdorder_info", paramsList);
			Log.i("", "tag re===="+re);
			// httpUtil signals a failed connection by returning the literal text "601" instead of
			// JSON.
			if(re.equals("601")){ //网络错误
				errorString="601";
			}else{
				try {
					jobj=new JSONObject(re);
					if(jobj.getInt("state")==0){ //服务器返回错误
						errcode=jobj.getInt("code");
						// Codes not matched below keep the generic "err" text, and errcode is
						// still handed to toastMsg.
						errorString="err";
				   if(jobj.getInt("code")==202){
					   errorString=getString(R.string.err_pjv_202);
					 }
				    if (jobj.getInt("code")==201) {
				    	errorString=getString(R.string.err_201);
				      }
				    if (jobj.getInt("code")==130) {
				    	errorString=getString(R.string.err_130);
				      }
				    if (jobj.getInt("code")==102) {
				    	errorString=getString(R.string.err_102);
				      }
				    if (jobj.getInt("code")==350) {
				    	errorString=getString(R.string.err_350);
				      }
				    if (jobj.getInt("code")==250) {
				    	errorString=getString(R.string.err_250);
				      }
					}
					else{ //成功
						//提取退货数据
						jobj=new JSONObject(jobj.getString("data"));
						// A JSON null reads back as "null" and becomes "", but replace also strips
						// "null" from inside longer text, for example "nullify" becomes "ify".
						rfd_reason=jobj.getString("rfd_reason").toString().replace("null", "");
						rfd_apply_content=jobj.getString("rfd_apply_content").toString().replace("null", "");
						service_name=jobj.getString("service_name").toString().replace("null","");
						service_logo=jobj.getString("service_logo").toString().replace("null","");
						rfd_maps=jobj.getString("maps").toString().replace("null", "");
						rfd_apply_addtime=jobj.getString("rfd_apply_addtime").toString().replace("null", "");
					}
				}catch (Exception e) {
					// A parse failure is only logged; errorString stays null, so onPostExecute
					// still takes the display branch.
					Log.i("", "tag re===="+e.getMessage());
				}
			}	
			
			return null;
		}

 /**任务完成后处理UI**/
		@Override
		protected void onPostExecute(String result) {
			// Clearing the field first lets getData start a new load even if an exception is
			// thrown below.
			refundDesActivity.this.iGetRefundDesTask=null;
			try{
				pd.dismiss();
				if(errorString==null){
					// 64 dp in pixels for the logo, for example 128 px at density 2.
					int rqw=(int) (64*getResources().getDisplayMetrics().density);//转换为像素点 						
				    int rqh=(int) (64*getResources().getDisplayMetrics().density);
				    //图片显示
					int wh=(int)((getResources().getDisplayMetrics().widthPixels-44*getResources().getDisplayMetrics().density)/3);
					// With an empty logo URL, iv_map keeps its layout image.
					if(!service_logo.equals("")){
						Function.setCKMap((GITMApplication)getApplication(), TAG, iv_map, service_logo, rqw, rqh);
					}
					tv_name.setText(service_name);
					tv_ocancel.setText(getString(R.string.tv_orefund_tab)+rfd_reason);					
					tv_oid.setText(getString(R.string.tv_oid_tab)+o_id);
					tv_time.setText(getString(R.string.tv_otime_tab)+rfd_apply_addtime);
					tv_remark.setText(rfd_apply_content);
					
					// An empty maps string still splits into one empty entry, so len is 1 and the
					// maps[0] check below hides the first slot. More than six entries would run
					// past imageViews and end in the catch below, skipping the rest of the layout.
					maps=rfd_maps.split(",");
					int len=maps.length;
					//循环显示图片
					for(int i=0;i<len;i++){
						if(!maps[i].equals("")){
							Function.setZFMap((GITMApplication)getApplication(), TAG, imageViews[i], maps[i], wh);
						}
					}
					// Slots are hidden with INVISIBLE, not GONE, so the shown thumbnails keep
					// their column widths in the first row.
					if(len<4){//不足四张时隐藏第二行
						// Slots 3 to 5 live in the second row, so fewer than four images hide the
						// whole row; for example "a,b" gives len 2, which hides row two and slot
						// 2.
						ll_map_two.setVisibility(View.GONE);
						if(len<3){
							imageViews[2].setVisibility(View.INVISIBLE);
						}
						if(len<2){
							imageViews[1].setVisibility(View.INVISIBLE);
						}
						if(len==0||maps[0].equals("")){
							imageViews[0].setVisibility(View.INVISIBLE);
						}
					}else{
						// A count of 4 to 6 fills the first row, and only the unused trailing
						// slots of the second row are hidden.
						if(len<6){
							imageViews[5].setVisibility(View.INVISIBLE);
						}
						if(len<5){
							imageViews[4].setVisibility(View.INVISIBLE);
						}
					}
				}else{
					comFunction.toastMsg(errorString, refundDesActivity.this,errcode);
					// Reset so that a failed result does not carry over into the next run.
					errorString=null;
				}
			}catch(Exception e){
			}
		}
		
	}
	
}
