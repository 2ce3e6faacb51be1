/*
 * Holds the public notice API and a lazily created singleton whose instance is always a
 * DefaultNoticeManager. The base method bodies only throw NullPointerException, so callers go
 * through getInstance and reach the overrides.
 */
package com.dranoto.sdk.notice;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dranoto.sdk.FullscreenHost;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.network.vo.GetGameInformation;

public class NoticeManager extends AppSession implements FullscreenHost {
    private static class Holder {
        /**
         * Created once, when getInstance first touches Holder.
         */
        private static final NoticeManager instance = new DefaultNoticeManager();
    }

    public static NoticeManager getInstance() {
        return Holder.instance;
    }

    /**
     * Package-private, so only classes in this package can construct or extend it.
     */
    NoticeManager() {
    }

    public void setPendingNotice(GetGameInformation.Data.NoticeObject notice) {
        throw null;
    }

    public void setExitNotice(GetGameInformation.Data.NoticeObject notice) {
        throw null;
    }

    public boolean hasNotice() {
        throw null;
    }

    public boolean show(Activity activity, @NonNull BaseFragment.DialogResultCallback callback) {
        throw null;
    }
}
