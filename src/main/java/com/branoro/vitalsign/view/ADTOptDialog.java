/*
 * Dialog that shows an ADTOptView above a Close button, then sizes and places its window. Admit
 * events from the view go on to an optional acceptor, and command 2 closes the dialog; the other
 * register events return 0 and do nothing. setupDialog builds the content and then calls
 * configureWindow, which applies size, gravity and offsets from the fields. Builder creates a
 * dialog with default values, overwrites those fields, resizes the view and runs configureWindow
 * again.
 */
package com.branoro.vitalsign.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;

import java.util.List;

public class ADTOptDialog extends Dialog implements IRegisterable {

    private ADTOptView mADTOptView;
    private int dialogWidth = 800;
    private int dialogHeight = 700;
    private int surfaceWidth = 800;
    private int surfaceHeight = 600;
    /**
     * -1 in positionX or positionY means no custom coordinates; configureWindow then sets gravity
     * alone.
     */
    private int positionX = -1;
    private int positionY = -1;
    /**
     * 17 is the value of Gravity.CENTER.
     */
    private int gravity = 17; // 預設置中

    private static final String TAG = "ADTOptDialog";

    private IRegisterable mRegisterAcceptor = null;

    public ADTOptDialog(Context context) {
        super(context);
        setupDialog();
    }

    /**
     * The fields must be set before setupDialog, which sizes the view from surfaceWidth and
     * surfaceHeight. Here the view takes the full dialog height, while Builder.setSize leaves 100
     * pixels for the button.
     */
    public ADTOptDialog(Context context, int width, int height, int x, int y) {
        super(context);
        this.dialogWidth = width;
        this.dialogHeight = height;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.positionX = x;
        this.positionY = y;
        this.gravity = 51; // Gravity.TOP | Gravity.LEFT

        setupDialog();
    }


    public void setRegisterAcceptor(IRegisterable r) {
        mRegisterAcceptor = r;
    }

    /**
     * Does nothing when the view was never created, which happens when getWindow returned null
     * during setup.
     */
    public void updateRegPanels(List<RegPanel> regs) {
        if (mADTOptView != null) {
            mADTOptView.updateRegPanels(regs);
        }
    }

    /**
     * The acceptor runs before dismiss, so it sees the event while the dialog is still showing.
     * The method returns 0 whatever the acceptor returns.
     */
    @Override
    public int onRegAdmitEvent(long cmdId, Object paramId) {
        if (mRegisterAcceptor != null) {
            mRegisterAcceptor.onRegAdmitEvent(cmdId, paramId);
        }

        // 指令 2 時關閉對話框
        if (cmdId == 2) {
            dismiss();
        }

        return 0;
    }

    @Override
    public int onRegDischargeEvent(long cmdId, Object paramId) {
        return 0;
    }

    @Override
    public int onRegTransferEvent(long cmdId, Object paramId) {
        return 0;
    }

    @Override
    public int onRegRetrieveEvent(long cmdId, Object paramId) {
        return 0;
    }

    @Override
    public int onRegSwapSensorEvent(long cmdId, Object paramId) {
        return 0;
    }

    @Override
    public int onRegNSCallEvent(long cmdId, Object paramId) {
        return 0;
    }

    private void setupDialog() {
        // Android requires this call before content is set, so it comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 0, 0, 0);

        Window window = getWindow();
        // The view is created only when a window exists; without one, the layout holds just the
        // Close button.
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Read before configureWindow runs, so these are the window's current attributes;
            // the view is sized from surfaceWidth and surfaceHeight.
            int width = layoutParams.width;
            int height = layoutParams.height;
            System.out.println("Dialog layoutParams width: " + width + " (use WRAP_CONTENT/MATCH_PARENT constants if applicable)");
            System.out.println("Dialog layoutParams height: " + height + " (use WRAP_CONTENT/MATCH_PARENT constants if applicable)");

            mADTOptView = new ADTOptView(getContext());
            // Routes the view's register events back to this dialog's handlers.
            mADTOptView.setRegisterAcceptor(this);
            LinearLayout.LayoutParams surfaceParams = new LinearLayout.LayoutParams(surfaceWidth, surfaceHeight);
            layout.addView(mADTOptView, surfaceParams);
        }

        Button closeButton = new Button(getContext());
        closeButton.setText("Close");
        // Calls the overridden dismiss below.
        closeButton.setOnClickListener(v -> dismiss());


        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 20, 0, 0);
        layout.addView(closeButton, buttonParams);

        // configureWindow runs after the content is set, so the window attributes are applied to
        // the finished layout.
        setContentView(layout);


        // 配置對話框位置和大小
        configureWindow();
    }

    private void configureWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();

            // 設置對話框大小
            params.width = dialogWidth;
            // Pixel sizes are applied as given; the view inside keeps its own surface size.
            params.height = dialogHeight;

            // 設置位置
            if (positionX != -1 && positionY != -1) {
                // 使用自定義座標
                params.gravity = gravity;
                // Offsets are applied only when both coordinates are set. For example,
                // Builder.setPosition(100, 200) gives gravity 51 with x at 100 and y at 200.
                params.x = positionX;
                params.y = positionY;
            } else {
                // 使用預設gravity
                params.gravity = gravity;
            }

            // The window attributes take effect only when they are written back here.
            window.setAttributes(params);
        }
    }


    /**
     * 設置對話框位置
     */
    public void setDialogPosition(int x, int y) {
        // Changes the window at once but leaves positionX, positionY and gravity alone, so a later
        // configureWindow would restore the stored values.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = x;
            params.y = y;
            window.setAttributes(params);
        }
    }

    /**
     * 設置對話框大小
     */
    public void setDialogSize(int width, int height) {
        // Like setDialogPosition, this leaves dialogWidth and dialogHeight unchanged.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = height;
            window.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    // 建構器：以不同設定建立對話框
    public static class Builder {
        /**
         * The defaults match the dialog's own, so build() with no setters gives an 800 by 700
         * centered dialog.
         */
        private Context context;
        private int width = 800;
        private int height = 700;
        private int surfaceWidth = 800;
        private int surfaceHeight = 600;
        private int x = -1;
        private int y = -1;
        private int gravity = 17; // CENTER

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The surface is 100 pixels shorter than the dialog, for example 800 by 700 gives 800 by
         * 600, unless setSurfaceSize is called afterwards.
         */
        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            this.surfaceWidth = width;
            this.surfaceHeight = height - 100;
            return this;
        }

        public Builder setSurfaceSize(int surfaceWidth, int surfaceHeight) {
            this.surfaceWidth = surfaceWidth;
            this.surfaceHeight = surfaceHeight;
            return this;
        }

        /**
         * setPosition and setGravity overwrite each other's settings, so the last call wins.
         */
        public Builder setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            this.gravity = Gravity.TOP | Gravity.LEFT;
            return this;
        }

        /**
         * Clears the coordinates so that configureWindow uses gravity alone.
         */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            this.x = -1;
            this.y = -1;
            return this;
        }

        public ADTOptDialog build() {
            // The dialog is built with its defaults first, so the inner view's size is applied
            // again below from this builder.
            ADTOptDialog dialog = new ADTOptDialog(context);
            // Builder is nested, so it writes the dialog's private fields directly.
            dialog.dialogWidth = width;
            dialog.dialogHeight = height;
            dialog.surfaceWidth = surfaceWidth;
            dialog.surfaceHeight = surfaceHeight;
            dialog.positionX = x;
            dialog.positionY = y;
            dialog.gravity = gravity;
            if (dialog.mADTOptView != null) {
                // These are the LinearLayout parameters given at addView, so the new size replaces
                // the default surface size.
                ViewGroup.LayoutParams viewParams = dialog.mADTOptView.getLayoutParams();
                viewParams.width = surfaceWidth;
                viewParams.height = surfaceHeight;
                dialog.mADTOptView.setLayoutParams(viewParams);
            }
            // content is already set up by the constructor; only apply the window settings
            dialog.configureWindow();
            // The returned dialog is not yet shown; the caller must call show().
            return dialog;
        }
    }
}
