/*
 * Shows a dark green borderless window with two equal-width buttons, retry and abort, each with an
 * icon from the app assets. The caller sets the acceptor and panel and shows the dialog. onCreate
 * then builds the layout and sizes the window to the constructor's pixel width and height, 400 ×
 * 200 by default. Retry reports event code 5 and abort code 6, with the panel, to the acceptor,
 * but only when both are set. Either button then closes the dialog. Loaded icon bitmaps are cached
 * and recycled when the dialog leaves its window.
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

public class RegRetryDlg extends Dialog {
    private static final String TAG = "RegRetryDlg";

    private MaterialButton btnRetry;
    private MaterialButton btnAbort;

    private int dialogWidth = 400;   // 对话框宽度
    private int dialogHeight = 200;  // 对话框高度

    private RegPanel mRegPanel;
    /**
     * Every drawable decoded by loadDrawable, keyed by asset path, so onDetachedFromWindow can
     * recycle its bitmap.
     */
    private Map<String, Drawable> _loadedDrawables = new HashMap<>();
    private IRegisterable mRegisterAcceptor;

    public RegRetryDlg(@NonNull Context context) {
        super(context);
    }

    public RegRetryDlg(@NonNull Context context,int w,int h) {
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
            window.setBackgroundDrawable(new ColorDrawable(Color.rgb(0x02,0x35,0x04)));  // 背景颜色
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
     * and returns null, which leaves both buttons without icons. The stream is closed in either
     * case.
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
     * Builds a vertical container holding one horizontal row with the retry and abort buttons side
     * by side, each as tall as the dialog height, then makes it the dialog content.
     */
    private void setupLayout() {
        // 主布局
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER); // 主容器居中
        mainLayout.setPadding(1, 1, 1, 1); // 内边距
        mainLayout.setBackgroundColor(Color.rgb(0x02, 0x35, 0x04)); // 背景颜色

        // 按钮容器
        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER); // 按钮容器居中

        // Retry 按钮
        btnRetry = new MaterialButton(getContext());
        btnRetry.setTextColor(Color.WHITE);
        btnRetry.setBackgroundColor(Color.rgb(0x02, 0x35, 0x04));

        // 设置按钮的间隙
        LinearLayout.LayoutParams btnRetryParams = new LinearLayout.LayoutParams(
                0, // 初始宽度设为0
                dialogHeight, // 高度为对话框高度
                1); // 权重为1，均分剩余空间
        // With zero base width and weight 1 on both buttons, the space left after margins is split
        // equally. Example: a 398 px row, less 2 px of margin here and 20 px on abort, leaves 376
        // px, so each button gets 188 px and abort sits further inset.
        btnRetryParams.setMargins(1, 1, 1, 1); // 按钮外边距
        btnRetry.setLayoutParams(btnRetryParams);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClicked();
            }
        });

        // Abort 按钮
        btnAbort = new MaterialButton(getContext());
        btnAbort.setTextColor(Color.WHITE);
        btnAbort.setBackgroundColor(Color.rgb(0x02, 0x35, 0x04));

        // 设置按钮的间隙
        LinearLayout.LayoutParams btnAbortParams = new LinearLayout.LayoutParams(
                0, // 初始宽度设为0
                dialogHeight, // 高度为对话框高度
                1); // 权重为1，均分剩余空间
        btnAbortParams.setMargins(10, 10, 10, 10); // 按钮外边距
        btnAbort.setLayoutParams(btnAbortParams);

        btnAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAbortClicked();
            }
        });

        // 加载图标
        String pathImg = "img/button/";
        Drawable drawRetry = loadDrawable(pathImg + "retry.png");
        Drawable drawAbort = loadDrawable(pathImg + "Stop.png");
        // Icons are set only when both assets load, so the two buttons always match; if either
        // fails, neither button shows an icon.
        if (drawRetry != null && drawAbort != null) {
            // 设置Retry按钮icon
            btnRetry.setIcon(drawRetry);
            btnRetry.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);  // 图标在文字起始侧
            btnRetry.setIconTint(null);
            btnRetry.setIconSize(100);
            btnRetry.setCornerRadius(0);  // 将圆角设为0

            // 设置Abort按钮icon
            btnAbort.setIcon(drawAbort);
            btnAbort.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);  // 图标在文字起始侧
            btnAbort.setIconTint(null);
            btnAbort.setIconSize(100);
            btnAbort.setCornerRadius(0);  // 将圆角设为0
        }

        // 将按钮添加到容器
        buttonLayout.addView(btnRetry);
        buttonLayout.addView(btnAbort);

        // 将按钮容器添加到主布局
        mainLayout.addView(buttonLayout);

        // 设置内容视图
        setContentView(mainLayout);
    }

    /**
     * Code 5 is sent only when acceptor and panel are both set; the dialog closes regardless.
     */
    private void onRetryClicked() {
        if (mRegisterAcceptor != null && mRegPanel != null) {
            mRegisterAcceptor.onRegAdmitEvent(5L,mRegPanel);
        }

        dismiss();
    }

    /**
     * Same pattern as retry, but sends code 6.
     */
    private void onAbortClicked() {
        if (mRegisterAcceptor != null && mRegPanel != null) {
            mRegisterAcceptor.onRegAdmitEvent(6L,mRegPanel);
        }

        dismiss();
    }
}
