/*
 * Wraps one Toast that shows a custom inflated layout, centered and short. Each show call puts new
 * text into the layout's text view. After release the instance does nothing, because show checks
 * both references for null first.
 */
package com.obratec.helper.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obratec.helper.R;

public class CustomToast {
       //声明控件对象
        private Toast toast;
        private TextView tv_toast_txt;
        /**
         * The toast field always starts null here, so every instance builds its own Toast; the
         * layout is inflated without a parent view.
         */
        public CustomToast(Context _context) {
            //加载toast布局
            View toastRoot = LayoutInflater.from(_context).inflate(R.layout.layout_custom_toast, null);
            //初始化布局控件
            tv_toast_txt= toastRoot.findViewById(R.id.tv_toast_txt);

            //创建toast
            if (toast == null){
                toast = new Toast(_context);
            }
            //设置toast显示的位置
            toast.setGravity(Gravity.CENTER, 0, 0);
            //设置显示时长
            toast.setDuration(Toast.LENGTH_SHORT);
            //为toast设置布局
            toast.setView(toastRoot);
        }

        //对外提供的调用toast的方法
        public void show(String error) {
            // Both references are null after release, so later calls are ignored instead of
            // throwing.
            if (tv_toast_txt!=null&&toast!=null) {
                tv_toast_txt.setText(error);
                toast.show();
            }
        }
        //避免toast内存泄漏
        public void release() {
            // Cancelling hides a toast still on screen; clearing both fields drops the held view
            // and toast so they can be collected.
            if (toast!=null){
                toast.cancel();
                toast = null;
            }
            if (tv_toast_txt!=null) {
                tv_toast_txt = null;
            }
        }
}
