/*
 * Launch screen that readies game data on a worker thread and then opens DivineComedyMain.
 * onCreate needs mounted external storage. Without it a dialog closes the activity; with it,
 * copy_resource starts. copy_resource moves the old data folder into the app's external files
 * directory, then places the font, sq.db and BGM assets there. The worker thread never touches
 * views: it posts codes to handler, which runs on the main thread, drives the progress dialog and
 * finally opens the main activity. cur and total are shared between getFolderNum, copyFolder and
 * the progress messages.
 */
package com.belrevex.divinecomedy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.belrevex.divinecomedy.dk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

public class DivineComedyLogin extends Activity {

	private LinearLayout main_linear_view;
	private VideoView videoView;
	public static DivineComedyLogin myContext;
	public String sPackageName;
	/**
	 * Old data location, <external root>/<package>/data/, ending in a separator so file names can
	 * be appended directly; set in onCreate.
	 */
	public String sd_path = "";
	int currpoint = 0;
	/**
	 * total is the file count from getFolderNum and cur the files copied so far; for example 40
	 * files with 10 copied gives progress 25.
	 */
	private double total = 0;
	private double cur = 0;
	/**
	 * Created by onCreateDialog after message 3000; message 2000 writes to it without a null
	 * check, so progress must only be posted after 3000.
	 */
	ProgressDialog dialog = null;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myContext = this;
		setContentView(R.layout.divinecomedy_login);
		Boolean so_exists = true;
		String alert_mes = "sd卡不可用";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) && so_exists) {
			// Low space only warns here; copy_resource decides whether to copy or discard the old
			// data.
			if (ZipUtil.getAvailaleSize() < 500) {
				Toast.makeText(myContext, "手机sd卡内存小于500MB,可能导致游戏无法运行或错误，建议请退出游戏删除sd卡上一些不必要的文件，确保游戏能够稳定运行",
						Toast.LENGTH_LONG).show();
			}
			sPackageName = getApplicationInfo().packageName;
			// show_video builds this same base path for movie.mp4.
			sd_path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + getApplicationInfo().packageName + File.separator
					+ "data" + File.separator;
			// Returns at once; the thread reports back through handler and always ends with
			// message 1000.
			copy_resource();
		} else {
			// Both confirming and cancelling the dialog finish the activity, so nothing runs
			// without mounted storage.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(alert_mes);
			builder.setTitle("提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					DivineComedyLogin.this.finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					DivineComedyLogin.this.finish();
				}
			});
			builder.create().show();
		}
	}
	
	

	/**
	 * Built on the main thread, so messages posted from the copy thread run here, where views may
	 * be touched. Codes: 0 plays the video, 1000 finishes, 2000 sets progress from an Integer in
	 * obj, 3000 opens the dialog, 4000 warns of low space.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				show_video();
				break;
			case 1000:
				// dialog stays null when no copy ran, because 3000 is posted only before a copy.
				if(dialog!=null && dialog.isShowing()){
					dialog.setProgress(100);
					dialog.dismiss();
				}
				start_main_activity();
				break;
			case 2000:
				dialog.setProgress((Integer)msg.obj);
				break;
			case 3000:
				showDialog(0);
				break;
			case 4000:
				Toast.makeText(myContext, "手机sd卡内存小于500MB,请重新下载资源", 2).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored; a determinate 0 to 100 horizontal bar is kept in the field so handler
		// can update it.
		dialog = new ProgressDialog(this);
		dialog.setTitle("提示");
		dialog.setMessage("正在为进入游戏做充分的准备.......就等一小会儿" );
		dialog.setIndeterminate(false);// 大小是否未知
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMax(100);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 风格
		dialog.setCancelable(true);// 能够cancle
		return dialog;
	}



	/**
	 * Counts regular files under path_des recursively, without counting directories: two files
	 * plus a subfolder holding three gives 5. A missing path gives 0, and an exception returns the
	 * count reached so far.
	 */
	public long getFolderNum(String path_des) {
		long count = 0;
		try {
			File file_des = new File(path_des);
			if (!file_des.exists()) {
				return count;
			}
			// For a plain file, list() returns null, the loop throws, and the catch returns 0.
			String[] file = file_des.list();
			for (int i = 0; i < file.length; i++) {
				File temp = null;
				if (path_des.endsWith(File.separator)) {
					temp = new File(path_des + file[i]);
				} else {
					temp = new File(path_des + File.separator + file[i]);
				}

				if (temp.isFile()) {
					count++;
				} else if (temp.isDirectory()) {// 如果是子文件夹
					count = count + getFolderNum(temp.getAbsolutePath());
				}
			}
			return count;
		} catch (Exception e) {
			System.out.println("复制整个文件夹内容操作出错");
			e.printStackTrace();
			return count;
		}
	}

	/**
	 * Returns false when a file could not be copied, so the caller does not take the copy as
	 * complete.
	 */
	public boolean copyFolder(String oldPath, String newPath) {
		try {
			File file_old = new File(oldPath);
			if(!file_old.exists()){
				return true;
			}
			File file_new = new File(newPath);
			if(!file_new.exists()){
				file_new.mkdirs();
			}
			String[] file = file_old.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);
				} else {
					temp = new File(oldPath + File.separator + file[i]);
				}

				if (temp.isFile()) {
					try (FileInputStream input = new FileInputStream(temp);
							FileOutputStream output = new FileOutputStream(newPath
									+ "/" + temp.getName())) {
						byte[] b = new byte[1024 * 5];
						int len;
						while ((len = input.read(b)) != -1) {
							output.write(b, 0, len);
						}
						// Progress advances once per copied file across the whole recursion,
						// because cur is a field rather than a local.
						cur = cur + 1;
						int rate = (int) (cur/total*100);
						Message msg = new Message();
						msg.what = 2000;
						msg.obj = rate;
						handler.sendMessage(msg);
						output.flush();
					}
				}
				// A failed subfolder stops the rest of this level and passes false upward.
				if (temp.isDirectory()) {// 如果是子文件夹
					if (!copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i])) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			System.out.println("复制整个文件夹内容操作出错");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs all preparation off the main thread: it chooses the target folder, migrates old data,
	 * then copies bundled assets. Ends by posting 1000, whether or not each step succeeded.
	 */
	private void copy_resource() {
		new Thread(new Runnable() {
			public void run() {
				String new_path = "";
				File sd_Path_File = new File(sd_path);
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// With under 500 free and old data present, the user is warned and
					// MainJniHelper.deleteOldRecourceFolder is called before any copy.
					if(ZipUtil.getAvailaleSize()<500 && sd_Path_File.exists()){
						handler.sendEmptyMessage(4000);
						//删除旧的资源
						MainJniHelper.deleteOldRecourceFolder(DivineComedyLogin.this);
					}
					new_path = getExternalFilesDir(null).getAbsolutePath()
							+ File.separator + "data" + File.separator;
					// A free size of exactly 500 meets neither this test nor the one above, so
					// nothing is copied or removed.
					if (sd_Path_File.exists() && ZipUtil.getAvailaleSize()>500) {
						SharedPreferences settings = getSharedPreferences("dc_login", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						boolean is_rescouce_copy_end = settings.getBoolean("is_rescouce_copy_end", false);
						// The flag is set only when copyFolder succeeds, and the card data is removed
						// only then. A failed or killed copy therefore repeats next launch, starting
						// from a wiped target.
						if(!is_rescouce_copy_end){
							File data_file = new File(new_path);
							if(data_file.exists()){
								MainJniHelper.deleteFile(data_file);
							}
							// Posted before copying; handler handles messages in order, so the
							// dialog exists before the first 2000 arrives.
							handler.sendEmptyMessage(3000);
							total = getFolderNum(sd_path);
							is_rescouce_copy_end = copyFolder(sd_path,new_path);//sd卡 拷贝到 私有目录
							// Progress is forced to 100 even when copyFolder returned false.
							Message msg = new Message();
							msg.what = 2000;
							msg.obj = 100;
							handler.sendMessage(msg);
							editor.putBoolean("is_rescouce_copy_end", is_rescouce_copy_end);
							editor.commit();
						}
						//删除旧的资源
						if (is_rescouce_copy_end) {
							MainJniHelper.deleteOldRecourceFolder(DivineComedyLogin.this);
						}
					}
				}else{
					// If storage is unmounted when the thread runs, assets go straight into the
					// old sd_path.
					new_path = sd_path;
				}
				File new_file = new File(new_path);
				if (!new_file.exists()) {
					// mkdir creates only the last level, so this relies on the parent directory
					// already existing.
					new_file.mkdir();
				}
				// Version of the bundled font. A stored FONT_ID below it forces a recopy: first
				// run reads 0 < 1, copies and stores 1; later runs copy only if the file is
				// missing. Raising this to 2 recopies once.
				int font_id_last = 1;
				boolean font_update = false;
				SharedPreferences fontShared = getSharedPreferences("dc_login", Context.MODE_PRIVATE);
				int font_id = fontShared.getInt("FONT_ID", 0);
				System.out.println("===========font_id============"+font_id);
				System.out.println("=========font_id_last========="+font_id_last);
				if (font_id_last > font_id) {
					font_update = true;
				}
				File font_file = new File(new_path + "MSYH.hlf");
				if (!font_file.exists() || font_update) {
					try (FileOutputStream fos = new FileOutputStream(font_file);
							InputStream is = getAssets().open("MSYH.hlf")) {
						byte[] buffer = new byte[1024 * 8];
						int ins;
						while ((ins = is.read(buffer)) != -1) {
							fos.write(buffer, 0, ins);
						}
						fos.flush();
						SharedPreferences.Editor editor = fontShared.edit();
						editor.putInt("FONT_ID", font_id_last);
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
						// A partial font file is removed and FONT_ID stays unchanged, so the next
						// launch retries.
						font_file.delete();
					}
				}
				File sq_file = new File(new_path + "sq.db");
				// Copied only when absent, so an existing sq.db is never overwritten. A failed copy
				// is removed, so the next launch copies it again.
				if (!sq_file.exists()) {
					try (FileOutputStream fos = new FileOutputStream(sq_file);
							InputStream is = myContext.getAssets().open("sq.db")) {
						byte[] buffer = new byte[1024 * 8];
						int ins;
						while ((ins = is.read(buffer)) != -1) {
							fos.write(buffer, 0, ins);
						}
						fos.flush();
					} catch (Exception e) {
						e.printStackTrace();
						sq_file.delete();
					}
				}
				// The whole BGM asset tree is copied only when the BGM directory does not yet
				// exist.
				File f=new File(new_path+"BGM");  
				if(!f.exists()){
					System.out.println("文件不存在");
					File mp31=new File(new_path+"BGM/601.mp3");
					File mp32=new File(new_path+"BGM/farm.mp3");
					File mp33=new File(new_path+"BGM/BGM000.mp3");
					File mp34=new File(new_path+"BGM/boss.mp3");
					File mp35=new File(new_path+"BGM/innercity.mp3");
					if(!(mp31.exists() && mp32.exists() && mp33.exists() && mp34.exists() && mp35.exists())){
						CopyAssets("BGM",new_path+"BGM/");
						System.out.println("文件拷贝成功");
					}
				}
				// The handler dismisses any dialog and opens the main activity.
				handler.sendEmptyMessage(1000);
			}
		}).start();
	}

	/** 
	 * 
	 * 将assets中的目录拷贝到指定目录 
	 * @param assetDir assets文件夹下的目录  
	 * @param dir 目标文件夹目录 
	 */  
	private void CopyAssets(String assetDir, String dir) {  
		String[] files;  
		try {  
			files = getResources().getAssets().list(assetDir);  
		} catch (IOException e1) {  
			return;  
		}  
		File mWorkingPath = new File(dir);  
		// if this directory does not exists, make one.  
		if (!mWorkingPath.exists()) {  
			mWorkingPath.mkdirs();  
		}  

		// Each entry has its own try, so a failing file is logged and the rest still copy; files
		// that already exist are deleted and rewritten.
		for (int i = 0; i < files.length; i++) {  
			try {  
				String fileName = files[i];  
				// we make sure file name not contains '.' to be a folder.  
				if (fileName.contains(".")) {  
					File outFile = new File(mWorkingPath, fileName);  
					if (outFile.exists())  
						outFile.delete();  
					InputStream in = null;  
					if (assetDir.length() != 0)  
						in = getAssets().open(assetDir + "/" + fileName);  
					else  
						in = getAssets().open(fileName);  
					OutputStream out = new FileOutputStream(outFile);  

					// Transfer bytes from in to out  
					byte[] buf = new byte[1024];  
					int len;  
					while ((len = in.read(buf)) > 0) {  
						out.write(buf, 0, len);  
					}  
					in.close();
					out.close();
				} else {  
					// An empty assetDir means the assets root, so the child path is the name
					// alone; the target path always grows by name plus a slash.
					if (assetDir.length() == 0)  
						CopyAssets(fileName, dir + fileName + "/");  
					else  
						CopyAssets(assetDir + "/" + fileName, dir + fileName + "/");  
				}  
			} catch (Exception ex) {  
				ex.printStackTrace();  
			}  
		}  
	}  

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Finishing keeps this screen out of the back stack; both message 1000 and video completion
	 * end here.
	 */
	private void start_main_activity() {
		System.out.println("start_main_activity11");
		Intent intent = new Intent(DivineComedyLogin.this,
				DivineComedyMain.class);
		startActivity(intent);
		DivineComedyLogin.this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Plays movie.mp4 from the old sd_path BGM folder, not the copied one, with its controls
	 * hidden; when it ends the main activity opens.
	 */
	private void show_video() {
		Uri uri = Uri.parse(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ getApplicationInfo().packageName
				+ File.separator + "data" + File.separator + "BGM/movie.mp4");
		videoView = new VideoView(this);
		MediaController mc = new MediaController(this);
		mc.setVisibility(View.INVISIBLE);
		mc.setBackgroundColor(Color.TRANSPARENT);
		videoView.setMediaController(mc);
		videoView.setVideoURI(uri);
		videoView.start();
		videoView.requestFocus();
		main_linear_view.addView(videoView);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				start_main_activity();
			}
		});
	}

	/**
	 * Back is consumed so preparation cannot be left halfway.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		//屏蔽返回键
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming downloads url; cancelling finishes the activity and ends the process with
	 * System.exit.
	 */
	private void showDialog(Context mcontext, String titles,
			String mess, final String url, final int type) {
		Dialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(titles)
		.setMessage(mess)
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadData(url);
			}
		})
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				DivineComedyLogin.this.finish();
				System.exit(0);
			}
		}).create();
		alertDialog.show();
	}

	@Override
	protected void onDestroy() {
		System.out.println("login_ondestroy");
		super.onDestroy();
	}

	/**
	 * Saves divineComedy_data.zip beside the data folder under the package directory; downloadAPK
	 * uses the same call with an apk name and 1 as the last argument.
	 */
	private void downloadData(String url) {
		donwLoadApk.getDownLoader(handler, myContext).showdownLoad(
				url,Environment.getExternalStorageDirectory()   
						.getAbsolutePath()
						+ File.separator + sPackageName
						+ File.separator + "divineComedy_data.zip",0);
	}
	private void downloadAPK(String url) {
		donwLoadApk.getDownLoader(handler, myContext).showdownLoad(
				url,Environment.getExternalStorageDirectory()   
						.getAbsolutePath()
						+ File.separator + sPackageName
						+ File.separator + "divineComedy.apk",1);
	}
	
}
