package com.fennotro.worldtroll.systemmode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.fennotro.worldtroll.R;
import com.fennotro.worldtroll.root.RootDetector;

import java.io.OutputStream;

import app.net.MockLocationUtils;

/**
 * Asks, then through su installs the app as a system app (super mode) or takes it back to a user
 * app, and reboots.
 */
public class SystemModeDialogFragment extends DialogFragment {

    private static final String TAG = SystemModeDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity().getApplicationContext();
        final boolean toUserMode = MockLocationUtils.isSuperMode(context);
        return new AlertDialog.Builder(getActivity())
                .setTitle(toUserMode ? R.string.txt_user_mode : R.string.txt_system_mode)
                .setMessage(toUserMode ? R.string.txt_user_mode_msg : R.string.txt_system_mode_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String su = new RootDetector(context).getSuPath();
                        if (su == null) {
                            Toast.makeText(context, R.string.txt_root_needed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        final String commands = commands(context, toUserMode);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                runAsRoot(su, commands);
                            }
                        }).start();
                    }
                }).create();
    }

    private static String commands(Context context, boolean toUserMode) {
        String systemApk = "/system/priv-app/" + context.getPackageName() + ".apk";
        String change = toUserMode ? "rm " + systemApk + "\n"
                : "cat " + context.getApplicationInfo().sourceDir + " > " + systemApk + "\n"
                + "chmod 644 " + systemApk + "\n";
        return "mount -o rw,remount /system\n" + change + "reboot\n";
    }

    private static void runAsRoot(String su, String commands) {
        try {
            Process process = new ProcessBuilder(su).start();
            OutputStream stdin = process.getOutputStream();
            stdin.write((commands + "exit\n").getBytes());
            stdin.close();
            process.waitFor();
        } catch (Exception e) {
            Log.e(TAG, "Cannot change the system mode", e);
        }
    }
}
