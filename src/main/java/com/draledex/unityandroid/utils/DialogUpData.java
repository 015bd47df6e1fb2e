/*
 * Update dialog that shows the version lines joined one per line above a percent label. Both
 * buttons hand the dialog itself to the UpdataDialogCallback, so the callback can close it or keep
 * updating it. Only cancel also dismisses the dialog; on update, closing is left to the callback.
 */
package com.draledex.unityandroid.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.draledex.unityandroid.R;

import java.util.ArrayList;

//---------------------------------------------------------------
//更新对话框：显示版本信息与下载进度，更新 / 取消 交给回调
//---------------------------------------------------------------
public class DialogUpData extends Dialog {
    private final TextView progress;

    public DialogUpData(Context context, ArrayList<String> versionText, final UpdataDialogCallback callback) {
        super(context);
        setContentView(R.layout.dialog_updata);
        ((TextView) findViewById(R.id.version_text)).setText(TextUtils.join("\n", versionText));
        progress = findViewById(R.id.progress);
        findViewById(R.id.updata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.updata(DialogUpData.this);
            }
        });
        findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.cancle(DialogUpData.this);
                // Dismiss runs after cancle, so the callback still sees the dialog open.
                dismiss();
            }
        });
    }

    public void setProgress(String percent) {
        // The percent comes without its sign, so "50" shows as "50%".
        progress.setText(percent + "%");
    }
}
