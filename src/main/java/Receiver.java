/*
 * Fetches the whole body of a URL, resolved against an applet's document base, and returns it as a
 * string. Failures while building the URL or reading it are kept in a field, and are reported as a
 * null result together with the stored exception.
 */
import java.applet.Applet;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

// Receiver.
// здесь - просто хелпер, чтение ресурсов с урла.
// при ошибке getContent() возвращает null, а саму ошибку отдает getError().
public class Receiver {

    private URL _url;
    private Exception _exception = null;
    
    public String getContent() {
        StringBuffer contents = new StringBuffer("");
        
        try {
            URLConnection connection = _url.openConnection();
            // Turning caches off makes every call fetch fresh data, which the polling loop relies
            // on to see changes.
            connection.setUseCaches(false);
            InputStream iStream = connection.getInputStream();
            
            int ch;
            while((ch = iStream.read()) >= 0) {
                // Each byte becomes one char in the range 0 to 255.
                contents.append((char)ch);
            }
            iStream.close();
        }catch(Exception e) {
            _exception = e;
            return null;
        }
        
        return contents.toString();
    }

    public Receiver(Applet applet, String aURL) {
        URL base = applet.getDocumentBase();
        try {
            _url = new URL(base, aURL);
        }catch(Exception e) {
            // When this fails, _url stays null, so getContent later fails as well and returns
            // null.
            _exception = e;
        }
    }

    public Exception getError() {
        return _exception;
    }
}
