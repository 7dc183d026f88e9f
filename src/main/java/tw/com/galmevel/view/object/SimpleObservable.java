package tw.com.galmevel.view.object;

import java.util.Observable;

/**
 * Observable that carries one string (a device id or a JSON payload) to the observers it is
 * handed to, as the first argument of update(Observable, Object).
 */
public class SimpleObservable extends Observable {

    public String data = null;

    public SimpleObservable() {
        super();
    }

    public synchronized String getData() {
        return data;
    }

    public synchronized void setData(String value) {
        data = value;
        // This only marks the observable as changed. Observers hear nothing until notifyObservers
        // is called.
        setChanged();
    }
}
