/*
 * Runs the startup screen. It initialises the database and goes full screen. When the network is
 * up it checks for an update on a background task and starts EbookService to download one. When
 * Config.checkAdv is true it hands over to CoverPlayActivity; otherwise it shows a ViewFlow of
 * images with a circle indicator.
 */
package com.draritix.dmmapreaderforandroid.bookName;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.adv.CircleFlowIndicator;
import com.draritix.dmmapreaderforandroid.adv.ImageAdapter;
import com.draritix.dmmapreaderforandroid.adv.ViewFlow;
import com.draritix.dmmapreaderforandroid.service.EbookService;
import com.draritix.dmmapreaderforandroid.utils.Config;
import com.draritix.dmmapreaderforandroid.utils.DBHelper;
import com.draritix.dmmapreaderforandroid.utils.HttpUtils;
import com.draritix.dmmapreaderforandroid.utils.SysApplication;

import java.util.List;

public class CoverAdvActivity extends Activity {
	private ViewFlow viewFlow;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		SysApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        DBHelper.initDB(this);
        // requestWindowFeature must come before setContentView, which is why the title bar is
        // removed this early.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        if(HttpUtils.isNetAvailable(this))
        {
	        //检查更新
            downTask.execute("","","");
        }
        if(Config.checkAdv(this))
        {
        	Intent intent = new Intent(this,CoverPlayActivity.class);
        	startActivity(intent);
        	// finish() does not return, so the layout below is still set before this activity
        	// closes.
        	finish();
        }
	       setContentView(R.layout.circle_layout);
	 
	        viewFlow = (ViewFlow) findViewById(R.id.viewflow);
	       
	        ImageAdapter adapter = new ImageAdapter(this);
	        viewFlow.setAdapter(adapter);
	 
	        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
	        viewFlow.setFlowIndicator(indic);
      

    }
	
	/**
	 * An AsyncTask instance runs only once; each new activity instance gets a new task from this
	 * field. Its parameters are not read.
	 */
	private AsyncTask<String, String, String> downTask = new AsyncTask<String, String, String>() {
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			System.out.println("是不是在运行:"+isServiceRunning("com.draritix.dmmapreaderforandroid.service.EbookService"));
			// Skips the update check when EbookService is already running, so a second download is
			// not started.
			if(!isServiceRunning("com.draritix.dmmapreaderforandroid.service.EbookService"))
			{
				//判断是否需要更新
				if(EbookService.checkUpdate(CoverAdvActivity.this))
				{
					Intent service = new Intent(CoverAdvActivity.this,EbookService.class);
					service.putExtra("download", true);
					startService(service);
				}
			}
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		}
	};
	
	/**
	 * Compares the class name with at most 30 running services; an empty list gives false.
	 */
	public boolean isServiceRunning(String className){  
    	ActivityManager mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);  
        List<ActivityManager.RunningServiceInfo> services = mActivityManager.getRunningServices(30);  
        if(services.size() > 0){ 
        	boolean isRunning = false;
        	for(int i=0;i<services.size();i++)
        	{
        		if(services.get(i).service.getClassName().equals(className))
        		{
        			isRunning =true;
        			break;
        		}
        	}
            return isRunning;
            
        }  
        return false;  
	}

 
}
