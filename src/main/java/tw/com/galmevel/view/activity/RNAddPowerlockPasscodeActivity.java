/*
 * Runs the door-lock add-passcode flow unchanged, swapping in only the power-lock bundle file and
 * component name through getConstantString.
 */
package tw.com.galmevel.view.activity;

public class RNAddPowerlockPasscodeActivity extends RNAddPasscodeActivity {
    @Override
    public String getConstantString(int key) {
        switch (key) {
            case 0:
                return "accessPowerLock.bundle";
            default:
                return "accessPowerLock";
        }
    }
}
