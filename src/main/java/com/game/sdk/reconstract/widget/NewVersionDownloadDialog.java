/*
 * Downloads a new game APK through the system DownloadManager inside a full-screen dialog that
 * cannot be cancelled, shows the progress, and then offers an install button. showDownloadView
 * builds the view and calls startDownLoad, which either queues a new request or reuses an id
 * stored in SharedPreferences under "downloadId". A ContentObserver on
 * GMDownloadManager.CONTENT_URI calls updateView on each change. When progress reaches 100%, the
 * observer is removed and downloadCompleted replaces the progress views with the tip text and the
 * install icon. Tapping that icon runs startInstall. All of this state lives in one shared
 * instance.
 */
package com.game.sdk.reconstract.widget;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.model.VersionCheckResultEntity;
import com.game.sdk.reconstract.utils.GMDownloadManager;
import com.game.sdk.reconstract.utils.SharedPreferencesUtil;

import java.io.File;

public class NewVersionDownloadDialog {
   
    /**下载辅助管理类*/
    private GMDownloadManager downloadManagerPro;

    private ImageView install_IV ;
    private TextView progress_TV ,newVersionTip_TV;
    private ProgressBar task_PB;
    private boolean isDownloadCompleted = false;
    private boolean isForceUpdate = false;

    /**下载API管理类*/
    private DownloadManager downloadManager;
    /**下载监听*/
    private DownloadChangeObserver downloadObserver;

    /**
     * DownloadManager id of the current download, also saved as "downloadId"; a stored 0 means
     * nothing is pending.
     */
    private long downloadId;

    private Handler mHandler;
    private Dialog mProgressDialog;
    private Context mContext;

    public static final String downloadApkFileName = "guaimaoNew.apk";
    public static final String downloadApkFileDir = "guaimao";


    public static NewVersionDownloadDialog mDialog;

    private NewVersionDownloadDialog() {

    }
    /**
     * Creates the shared instance on the first call; each later showDownloadView call overwrites
     * its context, handler and views.
     */
    public static NewVersionDownloadDialog getInstance() {
        if (null == mDialog) {
            mDialog=new NewVersionDownloadDialog();
        }
        return mDialog;
    }


    private String mTips = "尊敬的用户，您好：\n\n" +
            "系统已经检测到最新的游戏版本更新，为了获得最新的游戏体验，请更新至最新版本！";


    /**
     * 提供所属Activity和版本信息实体类
     * @param context 所运行Activity
     * @param isForce 是否强制更新
     */
    public void showDownloadView(Context context, boolean isForce, VersionCheckResultEntity versionDataItem) {
        mContext=context;
        // The observer delivers its callbacks on this Handler, so showDownloadView must run on a
        // thread with a Looper, normally the UI thread.
        mHandler = new Handler();
        isForceUpdate = isForce;
        mProgressDialog=new Dialog(context,getStyleByName("fullscreen_dialog"));
        View view = LayoutInflater.from(context).inflate(Config.getLayoutByName("dialog_download_guaimao"), null);
        newVersionTip_TV= view.findViewById(Config.getIdByName("tv_downloading_tips_msg"));
        progress_TV = view.findViewById(Config.getIdByName("tv_downloading_progress_guaimao"));
        task_PB = view.findViewById(Config.getIdByName("pb_downloading_progress_gm"));
        install_IV = view.findViewById(Config.getIdByName("iv_download_complete_install"));
        install_IV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startInstall();
            }
        });
        mProgressDialog.setContentView(view);
        if(isForceUpdate){
            mProgressDialog.setCancelable(false);
        }else{
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
        // With an empty URL the dialog stays on screen but no download starts.
        if(!TextUtils.isEmpty(versionDataItem.downloadUrl))
            startDownLoad(versionDataItem.downloadUrl);
    }

    private void startDownLoad(String url) {

        // A nonzero stored id means an earlier run already queued the download, so it is resumed
        // rather than queued again.
        downloadId = SharedPreferencesUtil.getLong("downloadId",0);
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManagerPro = new GMDownloadManager(downloadManager);
        // Unregisters any earlier observer so that repeated calls do not stack observers that each
        // call updateView.
        if (downloadObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(downloadObserver);
        }
        downloadObserver = new DownloadChangeObserver();
        mContext.getContentResolver().registerContentObserver(GMDownloadManager.CONTENT_URI, true, downloadObserver);

        if (downloadId == 0) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadApkFileDir + "/" + downloadApkFileName); //保存文件路径

            downloadId = downloadManager.enqueue(request);
            SharedPreferencesUtil.saveLong("downloadId" ,downloadId);
        } else {
            // Indices 0 and 1 are compared as received and total bytes; for example, 5,000,000 of
            // 5,000,000 counts as finished and goes straight to the install view. Otherwise the
            // new observer keeps tracking the download already running.
            if(downloadManagerPro.getBytesAndStatus(downloadId)[0] == downloadManagerPro.getBytesAndStatus(downloadId)[1]){
                SharedPreferencesUtil.saveLong("downloadId" ,0);
                mContext.getContentResolver().unregisterContentObserver(downloadObserver);
                downloadCompleted();
            }
        }

    }


    class DownloadChangeObserver extends ContentObserver {
        public DownloadChangeObserver() {
            super(mHandler);
        }
        /**
         * 当所监听的Uri发生改变时，就会回调此方法
         */
        @Override
        public void onChange(boolean selfChange) {
            updateView();
        }
    }
    /**
     * 更新View
     */

    public void updateView() {
        int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
        // The fraction of bytes received: 2,500,000 of 10,000,000 gives 0.25, which is shown as
        // "25%" and sets the bar to 25.
        double progress  =(double)bytesAndStatus[0] /bytesAndStatus[1];
        progress_TV.setText((int)(progress * 100) + "%");
        task_PB.setProgress((int)(progress * 100));
        // The first change at or above 1 sets the flag and schedules completion 2000 ms later;
        // later notifications inside that window only hide the percentage text.
        if (progress >= 1) {
            if(isDownloadCompleted){
                progress_TV.setVisibility(View.GONE);
            }else{
                isDownloadCompleted = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Unregisters before showing the install view so that late change
                        // notifications cannot run updateView again.
                        mContext.getContentResolver().unregisterContentObserver(downloadObserver);
                        try {
                            downloadCompleted();
                        } catch (Exception e) {
                        }
                    }
                },2000);
            }
        }
    }

    private void downloadCompleted() {
        // Clearing the stored id makes the next startDownLoad queue a new request. The downloadId
        // field keeps its value, because startInstall still needs it.
        SharedPreferencesUtil.saveLong("downloadId", 0);
        isDownloadCompleted = false;
        task_PB.setVisibility(View.GONE);
        progress_TV.setVisibility(View.GONE);
        newVersionTip_TV.setText(mTips);
        install_IV.setVisibility(View.VISIBLE);
    }

    private void startInstall(){
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        // If no row is found for the id, the dialog is dismissed without installing.
        if (!c.moveToFirst()) {//下载记录已被删除
            c.close();
            mProgressDialog.dismiss();
            return;
        }
        Intent intent= new Intent(Intent.ACTION_VIEW);
        // local_uri is a file:// URI string, not a plain path
        File f =  new File(Uri.parse(c.getString(c.getColumnIndex("local_uri"))).getPath());
        c.close();
        // NEW_TASK is needed because mContext may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName()+".gmfileprovider", f);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else{
            intent.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
        mProgressDialog.dismiss();
    }

    /**
     * 根据资源文件名获取布局文件资源Id
     */
    public int getLayoutByName(String layoutName) {
        return Config.getLayoutByName(layoutName);
    }
    /**
     * 根据资源文件名获取图片资源Id
     */
    public int getDrawableByName(String drawableName) {
        return Config.getDrawableByName(drawableName);
    }
    /**
     * 根据资源文件名获取控件ID
     */
    public int getIdByName(String idName) {
        return Config.getIdByName(idName);
    }
    /**
     * 根据资源文件名获取字符串资源ID
     */
    public int getStringByName(String stringName) {
        return Config.getStringByName(stringName);
    }
    /**
     * 根据资源文件名获取样式资源ID
     */
    public int getStyleByName(String styleName) {
        // Resolves the "fullscreen_dialog" theme used when showDownloadView creates the dialog.
        return Config.getStyleByName(styleName);
    }
}
