/*
 * Shows a full-screen dialog with no title, built from the layout id given to newInstance. The
 * inflated view is handed to a callback so the caller can fill it. The usual flow is newInstance,
 * then showNow, then onAttach stores the context and activity, onCreate sets the style,
 * onCreateView inflates mLayoutId, onViewCreated calls the callback, and onActivityCreated sets
 * immersive flags and a not-focusable window. The coroutine in showNow later clears the
 * not-focusable flag, and onDismiss drops the callback.
 */
package com.ae.portal.view

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.coroutineScope

import com.ae.portal.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class CustomDialogFragment : DialogFragment() {

    interface CustomDialogCallback {
        fun onGetView(
            view: View,
            dialogFragment: CustomDialogFragment
        )
    }

    companion object {
        /**
         * The layout id and callback are stored only in this instance's fields, not in the
         * arguments bundle.
         */
        fun newInstance(
            layoutId: Int,
            callback: CustomDialogCallback
        ): CustomDialogFragment {
            val fragment = CustomDialogFragment()
            fragment.mCallback = callback
            fragment.mLayoutId = layoutId
            return fragment
        }
    }

    /**
     * These bits hide the status and navigation bars in sticky immersive mode. They are set in
     * onActivityCreated and set again by the visibility listener.
     */
    val flags = (View.SYSTEM_UI_FLAG_LOW_PROFILE
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

    /**
     * This must be a valid layout resource before onCreateView runs. The default of 0 is not one.
     */
    var mLayoutId = 0
    lateinit var mContext: Context
    /**
     * This and mActivity are assigned only when activity is non-null in onAttach. Reading them
     * when they were never assigned throws UninitializedPropertyAccessException.
     */
    lateinit var mFragmentManager: FragmentManager
    lateinit var mActivity: FragmentActivity
    var mCallback: CustomDialogCallback? = null

    /**
     * 創建view
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(mLayoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After onDismiss the callback is null, so no call is made.
        mCallback?.onGetView(view, this)
    }


    /**
     * 傳入活動情境, 來取得內容
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        activity?.let {
            mActivity = it
            mFragmentManager = it.supportFragmentManager
        }
    }

    /**
     * 循環創建
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only when it runs before the dialog is created, which is why it is
        // called in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Fullscreen)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.let {
            it.decorView.systemUiVisibility = flags;
            // The window starts out not focusable. The coroutine in showNow clears this flag after
            // its commit.
            it.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            val decorView = it.decorView
            // When a visibility change clears the fullscreen bit, for example when the user
            // reveals the bars, the flags are set again. A value of 0 gives 0 and 4 == 0, which is
            // true.
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) decorView.setSystemUiVisibility(
                    flags
                );
            }
        }


    }

    /**
     * 畫面被關閉時
     */
    override fun onDestroy() {

        super.onDestroy()
    }

    /**
     * 當畫面停止時
     */
    override fun onStop() {

        super.onStop()
    }

    /**
     * 解除對話框時
     */
    override fun onDismiss(dialog: DialogInterface) {

        // The callback is dropped before the base dismiss runs, so the fragment stops holding the
        // caller.
        mCallback = null
        super.onDismiss(dialog)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        // If a fragment with the same tag is already attached, a second dialog is not added.
        if (manager.findFragmentByTag(tag) != null) {
            return
        }
        // Unlike the base showNow, this returns before the fragment is added. The add runs 100 ms
        // later on the main thread, also after state was saved.
        lifecycle.coroutineScope.launch(Dispatchers.Main + SupervisorJob()) {
            delay(100)
            val ft = manager.beginTransaction()
            ft.add(this@CustomDialogFragment, tag)
            ft.commitNowAllowingStateLoss()
            // This runs after the synchronous commit has taken the dialog through
            // onActivityCreated, so it undoes the flag set there.
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

}
