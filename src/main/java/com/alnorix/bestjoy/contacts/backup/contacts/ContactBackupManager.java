/*
 * Keeps one shared manager for contact backups. It builds backup file names and locations in the
 * device's backup contacts directory. It returns sdcard export and import intents from
 * MultiOperateListActivity, uploads a backup file to a remote service by HTTP POST, and builds the
 * service's query and download URLs. setContext must be called before either intent method,
 * because both pass mContext on. getBackupFileName supplies the name that getBackupContactsFile
 * uses.
 */
package com.alnorix.bestjoy.contacts.backup.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.utils.DateUtils;
import com.alnorix.bestjoy.bjnote.utils.DeviceStorageUtils;
import com.alnorix.bestjoy.bjnote.utils.DevicesUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;

/***
 * 联系人备份相关代码.
 * 
 *
 */
public class ContactBackupManager {
    private static final String TAG = "ContactBackupManager";

    /**
     * Created eagerly, and the private constructor keeps it the only instance, so getInstance
     * always returns this object.
     */
    private static ContactBackupManager INSTANCE = new ContactBackupManager();

    /**
     * Written only by setContext and read only by the two intent methods, which hand it over as
     * null if setContext was never called.
     */
    private Context mContext;

    private final static int MAX_NUMBER_KEEP_BACKUP_DATA = 20;

    private ContactBackupManager() {

    }

    public static ContactBackupManager getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * 获取某一账户下面的备份文件.
     * 
     * @param account
     */
    public File getBackupContactsFile(String account) {
        // The name contains the current time, so calls made at different times give different
        // paths; the file itself is not created here.
        File dir = DeviceStorageUtils.getInstance().getBackupContactsDir();
        return new File(dir, getBackupFileName(account));
    }

    /**
     * 获取通讯录备份目录下的指定文件， 备份文件名格式为{用户账户}-{IMEI号}_{导出时间}.vcf
     * 
     * @param fileName
     */
    public File getRestoreContactsFile(String fileName) {
        // Unlike getBackupContactsFile, the caller gives the whole name, for example one made
        // earlier by getBackupFileName.
        File dir = DeviceStorageUtils.getInstance().getBackupContactsDir();
        return new File(dir, fileName);
    }

    public String getBackupFileName(String account) {
        // Builds "{account}-{IMEI}_{formatted now}.vcf"; for example, account "user1" with IMEI
        // "123" gives "user1-123_<time>.vcf". A null account throws NullPointerException from the
        // StringBuilder constructor.
        StringBuilder sb = new StringBuilder(account);
        sb.append('-').append(DevicesUtils.getInstance().getImei()).append('_');
        sb.append(DateUtils.TOPIC_CREATE_DATE_TIME_FORMAT.format(new Date())).append(".vcf");
        DebugLogger.logD(TAG, "getBackupFileName " + sb.toString());
        return sb.toString();
    }

    /***
     * 导出通讯录到sdcard。
     */
    public Intent launcheExportToSdcardIntent(String account) {
        // Only builds the intent; the caller must start it.
        return MultiOperateListActivity.createExportToSdcardIntent(mContext, account);
    }

    /***
     * 从sdcard恢复通讯录
     */
    public Intent launchImportFromSdcardIntent(String savedBackupFileName) {
        return MultiOperateListActivity.createImportFromSdcardIntent(mContext,
                Uri.parse("file://" + savedBackupFileName));
    }

    /***
     * 把通讯录备份文件上传到服务器，服务器返回success表示上传成功。
     * 
     * @param backupFilePath 备份文件的具体地址
     * @param backupFileName 上传到服务器的文件名称
     */
    public boolean uploadContactsBackupLocked(String backupFilePath, String backupFileName)
            throws MalformedURLException, ProtocolException, IOException {
        // Blocking network I/O, so on Android it must run off the main thread or it throws
        // NetworkOnMainThreadException.
        DebugLogger.logD(TAG, "uploadContactsBackupLocked " + backupFilePath);
        String end = "\r\n";
        // The boundary token appears only in the Content-Type header below.
        String boundary = "---------------------------7d4a6d158c9";
        String actionUrl = "http://www.backup-service.example/cell/getVcf.ashx";
        URL url = new URL(actionUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        /* 允许Input、Output，不使用Cache */
        con.setDoInput(true);
        // Output must be enabled before getOutputStream is called, or that call fails.
        con.setDoOutput(true);
        con.setUseCaches(false);
        /* 设置传送的method=POST */
        con.setRequestMethod("POST");
        /* 设置维持长连接 */
        con.setRequestProperty("Connection", "Keep-Alive");
        /* 设置上传文件名称 */
        con.setRequestProperty("filename", backupFileName);
        /* 设置字符编码连接参数 */
        con.setRequestProperty("Charset", "UTF-8");
        /* 设置内容类型 */
        con.setRequestProperty("Content-Type",
                "multipart/form-data;" + "boundary=" + boundary);
        /* 设置Body，开始传输数据 */
        DataOutputStream ds = new DataOutputStream(con.getOutputStream());

        // 数据
        int bufferSize = 1024; // 最大1024字节缓存
        byte[] buffer = new byte[bufferSize];// 实际得到的缓存
        FileInputStream fStream = new FileInputStream(backupFilePath);
        int length = -1;// 实际得到的数据长度
        // Copies the file in 1024-byte chunks; a 2500-byte file reads 1024, 1024 and 452 bytes,
        // then -1 ends the loop.
        while ((length = fStream.read(buffer)) != -1) {
            ds.write(buffer, 0, length);// 写入数据到输出流中（上传数据）
        }
        // Adds a CRLF after the raw file bytes; the body carries no part headers, so the name
        // travels only in the "filename" header.
        ds.writeBytes(end);

        fStream.close();
        // Pushes any buffered bytes out before the response is requested.
        ds.flush();

        /* 取得Response内容 */
        InputStream is = con.getInputStream();
        int ch;
        StringBuffer b = new StringBuffer();
        while ((ch = is.read()) != -1) {
            // Casts each byte to char, so only single-byte text survives intact, which is enough
            // for matching "success".
            b.append((char) ch);
        }

        // Trimming lets "success\r\n" match; any other body, such as "fail", returns false.
        String result = b.toString().trim();
        DebugLogger.logD(TAG, "uploadContactsBackup上传 " + result);
        return "success".equals(result);
    }

    /***
     * 获取查询备份服务器上备份文件的地址
     */
    public String getContactsBackupServiceUrl(String accountAddress) {
        // accountAddress is appended as it is, with no URL encoding, so characters such as space
        // or & go into the query unchanged.
        return "http://www.backup-service.example/cell/getVcfAddrByMD.ashx" + "?MD=" + accountAddress;
    }
    
    public String getContactsBackupServiceDownloadUrl(String vcfName) {
        // vcfName is appended as it is to the savevcf path, for example a name made by
        // getBackupFileName.
        return "http://www.backup-service.example/cell/savevcf/" + vcfName;
    }
}
