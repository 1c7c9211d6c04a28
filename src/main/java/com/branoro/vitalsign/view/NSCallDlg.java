/*
 * Shows a borderless window holding one large button with a nurse-call icon loaded from the app
 * assets. The caller sets the acceptor and panel, then shows the dialog. onCreate builds the
 * layout and sizes the window to the constructor's pixel width and height, 400 × 200 by default. A
 * click reports event code 2 with the panel to the acceptor, if one is set, and closes the dialog.
 * Loaded icons are kept in a map, and their bitmaps are recycled when the dialog leaves its
 * window.
 */
package com.branoro.vitalsign.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class NSCallDlg extends Dialog {
    private static final String TAG = "NSCallDlg";

    private MaterialButton btnOk;

    private int dialogWidth = 400;   // 对话框宽度
    private int dialogHeight = 200;  // 对话框高度

    private RegPanel mRegPanel;
    /**
     * Every drawable decoded by loadDrawable, keyed by asset path, so onDetachedFromWindow can
     * recycle its bitmap.
     */
    private Map<String, Drawable> _loadedDrawables = new HashMap<>();
    private IRegisterable mRegisterAcceptor;

    public NSCallDlg(@NonNull Context context) {
        super(context);
    }

    public NSCallDlg(@NonNull Context context,int w,int h) {
        super(context);

        dialogWidth = w;
        dialogHeight = h;
    }

    public void setRegisterAcceptor(IRegisterable _Acceptor)
    {
        mRegisterAcceptor = _Acceptor;
    }

    public void setRegPanel(RegPanel panel)
    {
        mRegPanel = panel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setupLayout calls setContentView, because
        // Android rejects window features requested after content is set.
        super.onCreate(savedInstanceState);

        // 去除对话框标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 初始化布局
        setupLayout();

        // 设置对话框的大小和位置
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.rgb(0xcf,0x5b,0xc6)));  // 背景颜色
            WindowManager.LayoutParams params = window.getAttributes();
            // Width and height are raw pixels, not density-independent units.
            params.width = dialogWidth;
            params.height = dialogHeight;
            params.gravity = Gravity.CENTER;  // 居中显示
            window.setAttributes(params);
        }
    }

    /**
     * Opens the asset, decodes it and records the result in the cache. On an IOException it logs
     * and returns null. The stream is closed in either case.
     */
    private Drawable loadDrawable(String fileName) {
        InputStream is = null;
        try {
            is = getContext().getAssets().open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
            _loadedDrawables.put(fileName, drawable);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Recycles each cached bitmap not already recycled, then empties the map, so a later detach
     * finds nothing to free.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // 释放所有Drawable资源
        for (Map.Entry<String, Drawable> entry : _loadedDrawables.entrySet()) {
            Drawable drawable = entry.getValue();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        _loadedDrawables.clear();
    }

    /**
     * Builds a vertical container holding a horizontal row with the single button, sized to the
     * full dialog width and height minus 2 px margins. The icon is applied only when the asset
     * loads; otherwise the button shows with no icon.
     */
    private void setupLayout() {
        // 主布局
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER); // 主容器居中
        mainLayout.setPadding(1, 1, 1, 1);
        mainLayout.setBackgroundColor(Color.rgb(0xde, 0x7c, 0xbd)); // 主容器背景颜色

        // 按钮容器
        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER); // 按钮容器居中

        // OK 按钮
        btnOk = new MaterialButton(getContext());
        btnOk.setTextColor(Color.WHITE);
        btnOk.setBackgroundColor(Color.rgb(0xde, 0x7c, 0xbd)); // 按钮背景颜色

        // 设置按钮的大小和外边距
        LinearLayout.LayoutParams btnOkParams = new LinearLayout.LayoutParams(
                dialogWidth, dialogHeight); // 设置固定宽度和高度
        btnOkParams.setMargins(2, 2, 2, 2); // 按钮外边距
        btnOk.setLayoutParams(btnOkParams);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });

        // Resolves to img/alarm0/NurseCall.png inside the assets folder.
        String pathImg = "img/alarm" + "0" + "/";
        Drawable drawA = loadDrawable(pathImg + "NurseCall.png");
        if (drawA != null) {
            // 设置icon
            btnOk.setIcon(drawA);
            btnOk.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);  // 图标在文字起始侧
            // A null tint keeps the image's own colours rather than tinting it with the button
            // colour.
            btnOk.setIconTint(null);
            btnOk.setIconSize(100);
            btnOk.setCornerRadius(0);  // 将圆角设为0
        }


        // 将按钮添加到容器
        buttonLayout.addView(btnOk);

        // 将按钮容器添加到主布局
        mainLayout.addView(buttonLayout);

        // 设置内容视图
        setContentView(mainLayout);
    }

    /**
     * The acceptor is notified with code 2 only when one is set, receiving the panel as given to
     * setRegPanel. The dialog closes either way.
     */
    private void onOkClicked() {
        if (mRegisterAcceptor != null) {
            mRegisterAcceptor.onRegNSCallEvent(2L,mRegPanel);
        }

        dismiss();
    }


}
