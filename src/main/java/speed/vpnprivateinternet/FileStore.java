/*
 * Keeps one shared instance that writes and reads whole files in the app's private internal
 * storage through a stored Context. setContext must be called before writeFile or readFile,
 * because both use that context directly. Errors are printed and swallowed, so writeFile returns
 * normally and readFile returns the empty string.
 */
package speed.vpnprivateinternet;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.util.EncodingUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStore {

    /**
     * Created eagerly, and the private constructor below keeps it the only instance.
     */
    private static FileStore instance = new FileStore();
    private Context context;

    private FileStore(){}

    public static FileStore getInstance(){
        return instance;
    }

    public void setContext(Context context){
        this.context = context;
    }

    public void writeFile(String filename, String content){
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier file of the same name instead of appending to it.
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when the write threw, so the stream is closed on every path.
            AsyncHttpClient.silentCloseOutputStream(fos);
        }
    }

    public String readFile(String filename){
        String result = "";
        FileInputStream fis = null;
        try{
            fis = context.openFileInput(filename);
            // The buffer is sized from available() and filled by the single read below, then
            // decoded as UTF-8.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            result = EncodingUtils.getString(buffer, "UTF-8");
            fis.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            AsyncHttpClient.silentCloseInputStream(fis);
        }
        return result;
    }

}
