/*
 * Runs the door-lock edit-passcode flow unchanged, replacing only the bundle file and component
 * name with their power-lock versions.
 */
package tw.com.galmevel.view.activity;

public class RNEditPowerlockPasscodeActivity extends RNEditPasscodeActivity {
    @Override
    public String getConstantString(int key) {
        switch (key) {
            case 0:
                return "editPowerLockPasscode.bundle";
            default:
                return "editPowerLockPasscode";
        }
    }
}
