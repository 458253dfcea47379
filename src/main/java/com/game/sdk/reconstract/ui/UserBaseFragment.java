/*
 * Base for the account screens. It keeps the host activity, resolves resource names through
 * Config, and moves between screens in the container this fragment sits in. The view getters
 * return empty strings here and the result hooks only toast or log, so subclasses override them to
 * feed presenters and react to answers.
 */
package com.game.sdk.reconstract.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.utils.GlobalUtil;
import com.game.sdk.reconstract.utils.ULogUtil;

/**
 * A screen of the account flow; the screens replace each other in the host activity's container.
 */
public class UserBaseFragment extends Fragment {

    private static final String TAG = UserBaseFragment.class.getName();

    protected FragmentActivity baseActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails unless the host is a support FragmentActivity.
        baseActivity = (FragmentActivity) activity;
    }

    public static <T extends Fragment> T getFragmentByName(Context context, Class<T> clazz) {
        // Builds a new instance by class name through the public no-argument constructor; the cast
        // gives back the caller's type.
        return clazz.cast(Fragment.instantiate(context, clazz.getName()));
    }

    public int getLayoutByName(String layoutName) {
        return Config.getLayoutByName(layoutName);
    }

    public int getIdByName(String idName) {
        return Config.getIdByName(idName);
    }

    public void onBackPressed() {
        baseActivity.onBackPressed();
    }

    public void finishActivity() {
        baseActivity.finish();
    }

    /**
     * Back to the first screen of the flow.
     */
    public void onBacktoCenterPressed() {
        // A null name with INCLUSIVE pops every entry, leaving the screen that was added without
        // addToBackStack.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Opens the fragment in this one's place; back returns here.
     */
    public void redirectFragment(Fragment fragment) {
        // getId is the container id this fragment was added to, so the new screen takes the same
        // slot.
        getFragmentManager().beginTransaction().replace(getId(), fragment).addToBackStack(null).commit();
    }

    /**
     * Opens the fragment in this one's place, with the earlier steps cleared from back.
     */
    public void redirectFragmentCantGoBackNew(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        // Taken before the pop, so the replace still targets this screen's container.
        int containerId = getId();
        // Immediate, so the pop is done before the replace is committed. The replace adds no
        // back-stack entry, so back cannot reach the earlier steps.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(containerId, fragment).commit();
    }

    public void sendCodeResult(boolean result, String msg) {
        ULogUtil.d(TAG, "[sendCodeResult]..." + result);
        // A null or empty message shows no toast.
        if (!TextUtils.isEmpty(msg)) {
            GlobalUtil.shortToast(msg);
        }
    }

    public void resetPwdSuccess(String msg) {
        GlobalUtil.shortToast(msg);
    }

    public void onBindPhoneSuccess() {
        ULogUtil.d(TAG, "[onBindPhoneSuccess]...");
    }

    public String getVCode() {
        return "";
    }

    public String getPhone() {
        return "";
    }

    public String getPassword() {
        return "";
    }
}
