/*
 * Shows the bookshelf and fills it from bundled and downloaded book zips. On first run a
 * background thread copies the raw database into the app's databases folder, then copies each
 * asset zip into its own folder, unzips it and saves a BookShelf row. The main-thread handler
 * refreshes the list and records that the copy is done. Later runs skip the copy and go straight
 * to goToMain. onResume downloads a zip when the launching intent carries "id" and "down_url", and
 * processes it the same way as the bundled zips.
 */
package com.draritix.dmmapreaderforandroid.bookName;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.adapter.DownAdapter;
import com.draritix.dmmapreaderforandroid.pojo.BookShelf;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.DBHelper;
import com.draritix.dmmapreaderforandroid.utils.MyLogger;
import com.draritix.dmmapreaderforandroid.utils.SysApplication;
import com.draritix.dmmapreaderforandroid.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 书架
 *
 */
public class BookshelfActivity extends FinalActivity {
    private static MyLogger myLogger = MyLogger.getLogger("BookshelfActivity");
    @ViewInject(id = R.id.book_list)
    private ListView listView = null;

    @ViewInject(id = R.id.del_book,click = "btnClick")
    private Button delBut;

    @ViewInject(id = R.id.shucheng,click = "btnClick")
    private Button storeBut;

    @ViewInject(id = R.id.yaoqian,click = "btnClick")
    private ProgressBar yaoqianBut;
    /**
     * Created in initDialog when a download starts; the download callbacks use it for progress and
     * dismiss it.
     */
    ProgressDialog dialog;
    /**
     * True while the shelf is in delete mode; it changes what the yaoqian button does and which
     * images the buttons show.
     */
    private boolean isDel = false;
    /**
     * Passed to each new DownAdapter in refresh; delBookShelf deletes whatever ids it holds, and
     * leaving delete mode clears it.
     */
    private List<String> selList = new ArrayList<String>();
    /**
     * Set as a side effect of getZipFileFromFileName to the last zip's folder name.
     */
    String folder;
    int count=0;
    /**
     * Created on the main thread, so handleMessage runs there even though initThread posts from a
     * background thread. copyDatabase sends what=0, which runs goToMain before the zips are
     * copied; initThread sends what=1 after copyZip.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            if(msg.what==1){
                //书已复制完,刷新书架
                refresh();
                // The flag is cleared only when both copy steps reach this message; an exception
                // in initThread leaves it true, so the next launch copies again.
                mSP.edit().putBoolean("need_copy_data", false).commit();
            }
            else{
                goToMain();
            }

        };
    };
    private SharedPreferences mSP;
    

    protected void onCreate(Bundle savedInstanceState) {
        SysApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookshelf);
        mSP = getSharedPreferences(Const.CONFIG_XML, MODE_PRIVATE);
        // Defaults to true, so a fresh install takes the copy path.
        boolean needCopy = mSP.getBoolean("need_copy_data", true);
        if(needCopy)
        {
            myLogger.d("首次运行,copy db");
            new Thread(initThread).start();
        }
        else
        {
            myLogger.d("非首次运行,do not copy db");
            goToMain();
        }
    }

    public void btnClick(View v){  
        switch (v.getId()) {
            // In delete mode this button deletes the selected books; otherwise it opens
            // SelectActivity with from=1.
            case R.id.yaoqian:
                if(isDel){
                    delBookShelf();
                    refresh();
                }else{
                     Intent intent = new Intent(BookshelfActivity.this, SelectActivity.class);
                     intent.putExtra("from", 1);
                     startActivity(intent);
                }
                break;
            case R.id.del_book:
                if(isDel){
                    setDel(false);
                }else{
                    setDel(true);
                }
                break;

              case R.id.shucheng:
                         Intent it = new Intent(this, BookstoresActivity.class);
                         startActivity(it);
                  break;
            default:
                break;
        }      
    }
    private void delBookShelf(){
        FinalDb db=FinalDb.create(this,Const.DB_NAME_CITY);
        Iterator<String> iter=selList.iterator();
        while(iter.hasNext()){
            db.deleteById(BookShelf.class, iter.next());
        }
    }
    private void goToMain()
    {
        //找到数据库复制工具,初始化
        DBHelper.initDB(this);
        listView.setDivider(null);
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the onResume that follows reads the new download extras.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent();
        //下载zip
        int bookId=-1;
        // Integer.valueOf throws on a non-numeric id; an id of "-1" matches the default and skips
        // the download.
        String bookIdStr = i.getStringExtra("id");
        String downUrl = i.getStringExtra("down_url");
        if(bookIdStr != null)
        {
            bookId = Integer.valueOf(bookIdStr);
        }
        if(bookId != -1)
        {	//下载zip,然后解压,显示
            // Removing the id keeps later resumes from downloading the same book again.
            i.removeExtra("id");
            downZip(downUrl);
        }
    }

    private void downZip(String url)
    {

        FinalHttp finalHttp = new FinalHttp();
        // For a url ending in "/abc.zip" this gives "abc.zip", saved as files/abc/abc.zip.
        String fileName = url.substring(url.lastIndexOf("/")+1);
        String target = getZipFileFromFileName(fileName).getAbsolutePath();
        finalHttp.download(url, target, new AjaxCallBack<File>() {
            @Override
            public void onLoading(long count, long current) {
                myLogger.d("count:" + count + "=====current:" + current);
                // Percent of bytes received, for example 512 of 2048 gives 25; dialog is assigned
                // in onStart, which runs before this.
                int process = (int) (current * 100.0 / count);
                dialog.setProgress(process);
            }

            @Override
            public void onSuccess(File file) {
                dialog.dismiss();
                //解压zip
                Tools.Unzip(file.getAbsoluteFile(), file.getParent() + File.separator);
                // The folder name (for example "abc") is the resource folder whose files are
                // scanned for the shelf entry.
                insertBookShelfTable(file.getParentFile().getName());
                refresh();

            }

            @Override
            public void onFailure(Throwable error, String msg) {
                dialog.dismiss();
            }

            @Override
            public void onStart() {
                initDialog();
            }
        });
    }

    private void initDialog() {
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在下载");
        dialog.setMax(100);
        dialog.setCancelable(true);
        dialog.setProgress(0);
        dialog.setIndeterminate(false);
        dialog.show();
    }

    private void refresh(){
        listView.setAdapter(new DownAdapter(this,selList));
    }

    Runnable initThread = new Runnable() {
        @Override
        public void run() {
            try {
                //复制db文件
                copyDatabase();
                //复制zip并插入书架表

                copyZip();
                handler.sendEmptyMessage(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public boolean isDel() {
        return isDel;
    }

    public void setDel(boolean isDel) {
        this.isDel = isDel;
        if(isDel){
            delBut.setBackgroundResource(R.drawable.fanhui);
            yaoqianBut.setBackgroundResource(R.drawable.shanchu);
        }else{
            delBut.setBackgroundResource(R.drawable.shujiashanchu);
            yaoqianBut.setBackgroundResource(R.drawable.shujiachouqian);
            selList.clear();
            refresh();
        }
    }

    /**
     * Keeps only the cover image, the text and the plist that insertBookShelfTable reads.
     */
    FilenameFilter fnf = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".png") || filename.endsWith(".txt") ||filename.endsWith(".plist");}
    };

    private void insertBookShelfTable(String resFolder)
    {
        BookShelf bs = new BookShelf();
        // The png and txt paths are stored relative to the files directory, as folder/filename.
        String baseDir = getFilesDir().getAbsolutePath() + File.separator + resFolder;
        File fileFolder = new File(baseDir);
        String[] files = fileFolder.list(fnf);

        for(int i = 0 ; i < files.length ; i ++)
        {
            String filePath = baseDir + File.separator + files[i] ;
            // Tools.getInfo's array is read as author at 0, id at 1, name at 2 and intro at 4; if
            // a folder holds several files of one type, the last one listed wins.
            if(files[i].endsWith(".plist"))
            {
                String[] temp = Tools.getInfo(filePath);
                bs.setBookId(temp[1]);
                bs.setBookName(temp[2]);
                bs.setAuthor(temp[0]);
                bs.setIntro(temp[4]);
            }
            else if(files[i].endsWith(".png"))
            {
                bs.setImgUrl(resFolder + File.separator + files[i]);
            }
            else if(files[i].endsWith(".txt"))
            {
                bs.setTxtAdress(resFolder + File.separator + files[i]);
            }
        }
        FinalDb db=FinalDb.create(this,Const.DB_NAME_CITY);
        //判断是否存在该bookid
        BookShelf bsTemp = db.findById(bs.getBookId(), BookShelf.class);
        if(bsTemp == null)
            db.save(bs);
        else
            db.update(bs);
    }

    private void copyZip()
    {

        AssetManager am = getAssets();
        try {
            // Lists the root of the assets; every name ending in "zip" is treated as a bundled
            // book.
            String[] files = am.list("");
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i];
                if(fileName.endsWith("zip"))
                {
                    InputStream is = am.open(fileName);
                    File zipFile = getZipFileFromFileName(fileName);
                    FileOutputStream fos = new FileOutputStream(zipFile);
                    inputStreamToOutputStream(is, fos);
                    //解压zip,并将信息插入书架表中
                    Tools.Unzip(zipFile.getAbsoluteFile(), zipFile.getParent()+ File.separator);
                    insertBookShelfTable(zipFile.getParentFile().getName());

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getZipFileFromFileName(String fileName)
    {

        // Drops the last four characters, assuming a ".zip" suffix: "abc.zip" becomes folder
        // "abc". mkdir creates only this one level, inside the existing files directory.
        folder = fileName.substring(0,fileName.length()-4);
        File fileFolder = new File(getFilesDir().getAbsolutePath() + File.separator + folder);

        if (!fileFolder.exists()) {
            fileFolder.mkdir();
        }
        File zipFile = new File(fileFolder.getAbsolutePath() + File.separator + fileName);
        return zipFile;
    }

    private void copyDatabase() throws Exception
    {
        // The parent of the files directory is the app data directory, so the database lands in
        // its databases subfolder.
        File dbfile = new File(getFilesDir().getParent() + File.separator
                + "databases" + File.separator + Const.DB_NAME_CITY);
        File dir = dbfile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Deletes any existing database file so the copy always starts from the bundled raw file.
        if (dbfile.exists())
            dbfile.delete();
        InputStream is = this.getResources().openRawResource(R.raw.draritix_city);
        FileOutputStream fos = new FileOutputStream(dbfile);
        inputStreamToOutputStream(is, fos);

        // Posted before copyZip runs, so the shelf opens with the database while the zips are
        // still being copied.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    /**
     * 从is中复制到fos中
     * @param is
     * @param fos
     * @throws IOException
     */
    private void inputStreamToOutputStream(InputStream is, FileOutputStream fos) throws IOException {
        byte[] buffer = new byte[1024];
        int length = -1;
        int size = 0;
        // read returns -1 at end of stream, which ends the loop; both streams are closed here, so
        // callers must not reuse them.
        while ((length = is.read(buffer)) > 0) {
            fos.write(buffer, 0, length);
            size += length;

        }
        fos.flush();
        fos.close();
        is.close();
    }
}
