package speed.vpnprivateinternet;

import android.content.Context;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStore {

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
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(fos);
        }
    }

    public String readFile(String filename){
        String result = "";
        FileInputStream fis = null;
        try{
            fis = context.openFileInput(filename);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            result = cz.msebera.android.httpclient.util.EncodingUtils.getString(buffer, "UTF-8");
            fis.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            close(fis);
        }
        return result;
    }

    private static void close(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            // nop
        }
    }

}
