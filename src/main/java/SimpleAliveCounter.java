import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.net.URL;
import java.net.URLConnection;

// SimpleAliveCounter.
// applet, который берет данные о счетчике с 
// txt-шника и показывает их на коробочке
// параметры:
// COUNTER - url, где дернуть данные для счетчика
// COUNTERURL - url, который дергается один раз при старте
// BGCOLOR - цвет фона счетчика
// TEXT - цвет текста счетчика
// FONT - имя шрифта, стиль, размер шрифта
// например: "Courier New;1;12". Первое поле - имя шрифта, второе - стиль (1 - это Font.BOLD),
// третье - размер шрифта. Во время выборки необходимо или знать что делаешь, 
// или использовать тот же шрифт и режим, что и на странице пишется в css.
// COPYRIGHT - строка, хэш-код которой проверяется; без правильной строки
// счетчик не обновляется.
public class SimpleAliveCounter extends Applet implements Runnable {

    /**
     * run also starts at this delay, so backing off on unchanged data keeps the delay there.
     */
    private static final long _MAX_DELAY = 1000L; // максимально разрешенный период чтения
    
    private Receiver _receiver; // читальщик урлов
    private String _counterPath = "counter.txt"; // путь к счетчику относительно расположения апплета
    private String _data = ""; // то что приходит с урла
    private String _oldData = ""; // старые данные
    private Thread _thread; // главный поток выборки данных со счетчика
    private SimpleCounter _counter = null;
    private Color _bgColor = Color.white;
    private Color _fColor = Color.black;
    private Font _font;
    private String _counterURL = null;
    private volatile boolean _stop = false;

    public void paint(Graphics g) {
        if(_counter != null ) {
            _counter.drawCurrent(g);
        } else {
            g.setColor(_bgColor);
            g.fillRect(0, 0, getSize().width, getSize().height);
        }
    }

    public void destroy() {
        _stop = true;
    }
    
    /**
     * Only the hash code is compared, so any string with that hash passes.
     */
    private boolean checkCopyright(String stringObj) {
        // проверка на копирайт по хэш-коду строки
        if(stringObj.hashCode() == -1801694267) {
            return true;
        }
        return false;
    }
    
    /**
     * Calling paint directly skips the default clearing of the area before painting. The counter
     * draws its own full background anyway.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    private void usePageParams() {
        // возьмем параметры со страницы:
        String counterStr = getParameter("COUNTER");
        String bgColorStr = getParameter("BGCOLOR");
        String fColorStr = getParameter("TEXT");
        String fontStr = getParameter("FONT");
        String copyright = getParameter("COPYRIGHT");
    	_counterURL = getParameter("COUNTERURL");
    
        if(counterStr != null) {
            _counterPath = counterStr;
        }
        // Both colours share one try, so an undecodable BGCOLOR also leaves TEXT at its default.
        try {
            if(bgColorStr != null) {
                _bgColor = Color.decode(bgColorStr);
            }
        
            if(fColorStr != null) {
                _fColor = Color.decode(fColorStr);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    
        _font = new Font("Dialog", Font.PLAIN, 12);
        if(fontStr != null) {
            try {
                _font = createFont(fontStr);
            }catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if(copyright == null || !checkCopyright(copyright)) {
            _stop = true;
        }
    }
    
    private void callCounter(String counterURL) {
        if(counterURL == null) {
            return;
        }
        
        URL base = getDocumentBase();
        try {
            URL url = new URL(base, counterURL);
            URLConnection urlCon = url.openConnection();
            // Opening a connection does not send a request. getContent is what makes the request
            // actually go out.
            urlCon.getContent();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        long delay = _MAX_DELAY;
        try {
            while(!_stop) {
                _data = _receiver.getContent();
                
                // Receiver never clears its stored error, so once any read has failed, every later
                // null result also ends the thread, and there is no retry.
                if(_data == null && _receiver.getError() != null) {
                    _receiver.getError().printStackTrace();
                    return;
                }

                if(_data == null || _data.length() == 0 || _data.equals(_oldData)) {
                    // данные не изменились - читаем реже
                    delay = delay * 2L;
                    if(delay > _MAX_DELAY) {
                        delay = _MAX_DELAY;
                    }
                }else {
                    // Whitespace around the number, such as a trailing newline, is ignored. Other
                    // text throws here, and the catch outside the loop then ends polling for good.
                    long counter = Long.parseLong(_data.trim());
                    
                    if(_counter == null) {
                        // The first value builds the counter at that value with the applet's size,
                        // so it appears without animating. Later values only move its target.
                        _counter = new SimpleCounter(this, counter, getSize(), _bgColor, _fColor, _font);
                    }else {
                        _counter.setCounter(counter);
                    }

                    // The walk to the new value sleeps between steps, so it runs here and not in
                    // paint, which would hold up the whole UI.
                    Graphics g = getGraphics();
                    if(g != null) {
                        _counter.drawCounter(g);
                        g.dispose();
                    }
                    
                    // сохраним последнее состояние счетчика
                    _oldData = _data;
                    
                    // данные изменились - читаем чаще
                    if(delay > 100) {
                        // Repeated changes shrink the delay as 1000, 500, 250, 125, 62. Below 100
                        // it stops halving.
                        delay = delay / 2L;
                    }
                }
                
                Thread.sleep(delay);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        // нечего перескакивать, если перезагрузили страницу.
        _stop = false;
        _font = new Font("Dialog", Font.PLAIN, 12);
        // берем данные со страницы, откуда был позван апплет.
        usePageParams();
        // читальщик данных счетчика
        _receiver = new Receiver(this, _counterPath);
        // выйти в трудяги
        _thread = new Thread(this);
        // The thread starts before callCounter, so the one-time COUNTERURL request runs alongside
        // the first poll.
        _thread.start();

        // для начала дернуть ссылку из COUNTERURL
        callCounter(_counterURL);
    }
    
    private Font createFont(String fontStr) {
        // формат: "Courier New;1;12"
        int sPlase = fontStr.indexOf(";");
        int ePlase = fontStr.indexOf(";", sPlase + 1);
        if(sPlase < 0 || ePlase < 0) {
            return new Font(null, Font.PLAIN, 12);
        }else {
            String name = fontStr.substring(0, sPlase);
            int style = Integer.parseInt(fontStr.substring(sPlase + 1, ePlase));
            int size = Integer.parseInt(fontStr.substring(ePlase + 1));
            
            return new Font(name, style, size);
        }
    }

    private void callCounter1() {
        URL base = getDocumentBase();
        try {
            URL url = new URL(base, "counter.txt");
            url.openConnection();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
