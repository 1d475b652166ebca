/*
 * Binds the dialog_privacy_revoke layout, whose root is a LinearLayout, to its two
 * AppCompatButtons btnAgree and btnRevoke. inflate builds the tree without attaching it, adds it
 * to a parent on request, then calls bind. bind fetches both buttons by id and throws
 * NullPointerException if either is absent.
 */
package com.bytedance.pandabeautify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bytedance.pandabeautify.R;

/**
 * 可以使用此类初始化此布局中的视图，而无需使用findViewById。
 * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
 */
@SuppressWarnings("all")
public final class DialogPrivacyRevokeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnAgree;

  @NonNull
  public final AppCompatButton btnRevoke;

  /**
   * Private, so every instance comes from bind with all three views already found.
   */
  private DialogPrivacyRevokeBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnAgree, @NonNull AppCompatButton btnRevoke) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnRevoke = btnRevoke;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static DialogPrivacyRevokeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static DialogPrivacyRevokeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so that bind receives the LinearLayout root itself. The parent
    // only supplies layout params here and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_privacy_revoke, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static DialogPrivacyRevokeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run btn_agree first, then btn_revoke. If both are missing, only btn_agree is
      // reported, because the block is left at the first failure.
      id = R.id.btn_agree;
      AppCompatButton btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btn_revoke;
      AppCompatButton btnRevoke = ViewBindings.findChildViewById(rootView, id);
      if (btnRevoke == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException, not with the
      // missing-view message.
      return new DialogPrivacyRevokeBinding((LinearLayout) rootView, btnAgree, btnRevoke);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing btn_revoke the message ends with the full resource name, such as
    // package:id/btn_revoke.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
