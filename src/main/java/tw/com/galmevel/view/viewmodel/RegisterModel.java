/*
 * A lazily created singleton that sends command strings to a single RxJava Observer for the
 * registration screen. Each method builds a fresh Observable of one or two strings, emits it on
 * the io scheduler and delivers it on the Android main thread. passwordHidden records the last
 * show or hide call, which clickHiddenPassword uses to toggle.
 */
package tw.com.galmevel.view.viewmodel;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RegisterModel {
    public static RegisterModel instance = null;
    /**
     * Every method subscribes this observer, so setObserver must be called before any of them.
     */
    public Observer<String> observer = null;
    public boolean passwordHidden;

    public static synchronized RegisterModel getInstance(){
        if(instance == null){
            instance = new RegisterModel();
        }
        return instance;
    }

    public void updateEmailTips() {
        Observable.just("update_email_tips")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
    public void updatePasswordTips() {
        Observable.just("update_password_tips")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public final void hidePassword() {
        Observable.just("hide_password")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        // The flag is set right away, while the observer receives the command later on the main
        // thread.
        passwordHidden = true;
    }

    public final void showPassword() {
        Observable.just("show_password")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        passwordHidden = false;
    }

    public void buttonDisable() {
        Observable.just("button_disable")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void buttonEnable() {
        // Sends "button_disable" before "button_enable", so the observer sees both states in that
        // order.
        Observable.just("button_disable", "button_enable")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void buttonResponse(String response) {
        // Delivers the response string first, then re-enables the button.
        Observable.just(response, "button_enable")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void clickHiddenPassword() {
        if (passwordHidden) {
            showPassword();
        } else {
            hidePassword();
        }
    }

    /**
     * Replacing the observer immediately sends it the enable sequence and then hides the password,
     * resetting the screen state.
     */
    public void setObserver(Observer<String> observer) {
        this.observer = observer;
        buttonEnable();
        hidePassword();
    }
}
