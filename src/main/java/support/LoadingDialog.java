package support;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The loading indicator: a dialog with an indeterminate spinner that the player can't cancel.
 */
public class LoadingDialog
{
    private final ProgressDialog dialog;

    private LoadingDialog(Activity activity)
    {
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public static LoadingDialog open(Activity activity)
    {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.dialog.show();
        return loadingDialog;
    }

    public void dismiss()
    {
        dialog.dismiss();
    }
}
