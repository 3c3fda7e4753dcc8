/*
 * Animates a displayed number toward a target one unit at a time. Each step is drawn into an
 * off-screen image the size of the parent, which is then copied to the given Graphics. The
 * constructor sets both the current value and the target to the first value. setCounter only moves
 * the target, and the next drawCounter call walks there, sleeping between steps. drawCurrent only
 * draws the value reached so far, so painting never waits for the walk.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class SimpleCounter {

    private static final long _SLOW_RANGE = 24L;
    private long _destinationCounter;
    private long _currentCounter = 0L;
    private Component _parent;
    private Graphics _parentG;
    private int _width;
    private int _height;
    private Color _background;
    private Color _front;
    private Font _font;
    private int _y;
    private Image _bufferImg = null;
    private Graphics _bufferG;
    
    // че делать со скоростью вывода числа, если приходит 
    // предыдущее значение со счетчика, а на экране
    // только половина пути до него.
    private long delayCalculation(long counter) {
        // The pause grows as the gap shrinks. A gap of 4 gives (24-4)^2/3 = 133 ms. A gap over 24
        // falls back to the distance still left, and the pause is 0 ms if that is also over 24.
        long change = Math.abs(_currentCounter - counter); // дельта
        if(change > _SLOW_RANGE) {
            change = Math.abs(_destinationCounter - _currentCounter);
	    if(change > _SLOW_RANGE) 
		return 0L;
	    else
		return (_SLOW_RANGE - change) * (_SLOW_RANGE - change) / 3L;
        }
        
        return (_SLOW_RANGE - change) * (_SLOW_RANGE - change) / 3L;
    }
    
    private synchronized void draw(Graphics g, long counter) {
        _bufferG.setColor(_background);
        _bufferG.fillRect(0, 0, _width, _height);
        _bufferG.setFont(_font);
        _bufferG.setColor(_front);
        _bufferG.drawString(String.valueOf(counter), 2, _y);
        g.drawImage(_bufferImg, 0, 0, _parent);
    }
    
    public SimpleCounter(Component parent, long counter, Dimension d, Color bg, Color f, Font fn) {
        _parent = parent;
        _width = d.width;
        _height = d.height;
        _background = bg;
        _front = f;
        _font = fn;
        _bufferImg = _parent.createImage(_width, _height);
        _bufferG = _bufferImg.getGraphics();
        _currentCounter = counter;
        _destinationCounter = _currentCounter;
        FontMetrics fm = _parent.getFontMetrics(_font); 
        int h = fm.getAscent();
        // The ascent is centred vertically and then raised by a sixth. With a height of 20 and an
        // ascent of 12, this gives 4 + 12 - 2 = 14.
        _y = (_height - h) / 2 + h - h / 6;
    }
    
    public void drawCurrent(Graphics g) {
        draw(g, _currentCounter);
    }
    
    public void setCounter(long counter) {
        _destinationCounter = counter;
    }
    
    public void drawCounter(Graphics g) {
        // The pause uses the distance travelled from this entry value. Early steps slow down less
        // as the walk goes on, and after 24 steps the walk slows again near the target. For
        // example, going from 100 to 130, the first pause is 529/3 = 176 ms.
        long oldCounter = _currentCounter;
    
	try {
	    // The loop blocks its caller until the target is reached. It draws at least once
	    // even when the value is unchanged.
	    while(true) {
		if(_destinationCounter > _currentCounter) {
		    _currentCounter++;
		}
        
		if(_destinationCounter < _currentCounter) {
		    _currentCounter--;
		}
        
		draw(g, _currentCounter);
		
		if(_destinationCounter != _currentCounter) {
		    Thread.sleep(delayCalculation(oldCounter));
		}
		
		if(_currentCounter == _destinationCounter) {
		    break;
		}
	    }
	}catch(Exception e) {
	    e.printStackTrace();
	}
    }
}
