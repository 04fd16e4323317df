/*
 * Resolves fixed file locations inside the app's private files directory, plus one contacts
 * directory on external storage, and fills them from raw resources bundled in the package. A
 * single shared instance keeps the Context given on its first call, and every path getter and copy
 * method reads that Context. copyRawFilesFromPackage copies the tones, the user config and the
 * schema only when they are absent, but rewrites the factory config, root CA and assistant config
 * on every call.
 */
package org.linphone;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.RawRes;

import com.torroto.citylife.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LinphoneFilesManager {
    private static LinphoneFilesManager instance;

    /**
     * Only the first call reads the argument, so it must pass at least one Context; an empty call
     * before then fails at context[0]. Later calls ignore whatever is passed.
     */
    public static LinphoneFilesManager getInstance(Context... context){
        if (instance == null){
            instance = new LinphoneFilesManager(context[0]);
        }
        return instance;
    }

    private Context context;
    private LinphoneFilesManager(Context context){
        this.context = context;
    }

    public File getLpConfigXsdFile(){
        return new File(this.context.getFilesDir(), "lpconfig.xsd");
    }

    public File getFactoryConfigFile(){
        return new File(this.context.getFilesDir(), "linphonerc");
    }

    public File getUserConfigFile(){
        return new File(this.context.getFilesDir(), ".linphonerc");
    }

    public File getDynamicConfigFile(){
        return new File(this.context.getFilesDir(), "assistant_create.rc");
    }

    public File getRootCaFile(){
        return new File(this.context.getFilesDir(), "rootca.pem");
    }

    public File getCallRingToneFile(){
        return new File(this.context.getFilesDir(), "ringtone.mkv");
    }

    public File getCallRingbackToneFile(){
        return new File(this.context.getFilesDir(), "ringback.wav");
    }

    public File getCallPauseToneFile(){
        return new File(this.context.getFilesDir(), "hold.mkv");
    }

    public File getCallErrorToneFile(){
        return new File(this.context.getFilesDir(), "error.wav");
    }

    public File getChatHistoryFile(){
        return new File(this.context.getFilesDir(), "linphone-history.db");
    }

    public File getCallLogHistoryFile(){
        return new File(this.context.getFilesDir(), "linphone-log-history.db");
    }

    public File getFriendsBackupFile(){
        // Unlike the other getters, this one returns a directory and creates it on demand.
        File file = new File(Environment.getExternalStorageDirectory(), "Acmephone/contacts/");
        if (!file.exists()){
            file.mkdirs();
        }
        return file;
    }

    public File getFriendsFile(){
        return new File(this.context.getFilesDir(), "linphone-friends.db");
    }

    /**
     * Streams a raw resource into the private files directory, replacing any existing content.
     */
    public void fromPackage2FilesDir(@RawRes int rawId, File file) throws IOException {
        InputStream ins = this.context.getResources().openRawResource(rawId);
        // Only file.getName() is used, so the copy always lands directly in the files directory
        // whatever parent the File names. MODE_PRIVATE truncates an existing file.
        FileOutputStream fos = this.context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
        byte[] b = new byte[2048];
        int len;
        // Writes only the len bytes just read, so a final partial chunk is not padded from the
        // 2048-byte buffer.
        while ((len = ins.read(b)) != -1){
            fos.write(b, 0, len);
        }
        fos.close();
        ins.close();
    }

    /**
     * Leaves an existing file untouched, so changes made to it after the first copy are kept.
     */
    public void copyIfNotExist(@RawRes int rawId, File file) throws IOException {
        if (!file.exists()){
            fromPackage2FilesDir(rawId, file);
        }
    }

    public void copyRawFilesFromPackage() throws IOException {
        copyIfNotExist(R.raw.notes_of_the_optimistic, getCallRingToneFile());
        copyIfNotExist(R.raw.ringback, getCallRingbackToneFile());
        copyIfNotExist(R.raw.hold, getCallPauseToneFile());
        copyIfNotExist(R.raw.incoming_chat, getCallErrorToneFile());
        copyIfNotExist(R.raw.linphonerc_default, getUserConfigFile());

        // Copied unconditionally, so each call replaces the previous copy with the packaged
        // version.
        fromPackage2FilesDir(R.raw.linphonerc_factory, getFactoryConfigFile());
        copyIfNotExist(R.raw.lpconfig, getLpConfigXsdFile());
        fromPackage2FilesDir(R.raw.rootca, getRootCaFile());
        fromPackage2FilesDir(R.raw.assistant_create, getDynamicConfigFile());
    }
}
