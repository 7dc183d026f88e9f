package tw.com.galmevel.view.viewmodel;

/**
 * The sign-in screen's state events ("show_password", "hide_password", "button_disable",
 * "button_enable"): the registration screen's model, as a singleton of its own.
 */
public class SigninModel extends RegisterModel {
    public static SigninModel signinInstance = null;

    /**
     * Created lazily, once. synchronized so concurrent first calls all get the same instance.
     */
    public static synchronized SigninModel getInstance() {
        if (signinInstance == null) {
            signinInstance = new SigninModel();
        }
        return signinInstance;
    }
}
