/*
 * Binds the fragment_guide layout, a ConstraintLayout root with seven child views, including three
 * AppCompatButtons, a privacy LinearLayout, a TextView, a RecyclerView and a back ImageButton.
 * inflate creates the tree, optionally adds it to a parent and passes the root to bind. bind
 * resolves the ids in order and stops at the first one that is absent, throwing
 * NullPointerException with its resource name. A binding is returned only when all seven views
 * were found.
 */
package com.bytedance.pandabeautify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bytedance.pandabeautify.R;

/**
 * 可以使用此类初始化此布局中的视图，而无需使用findViewById。
 * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
 */
@SuppressWarnings("all")
public final class FragmentGuideBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each button field is non-null on any binding returned by bind.
   */
  @NonNull
  public final AppCompatButton agreeAndUse;

  @NonNull
  public final AppCompatButton exit;

  @NonNull
  public final LinearLayout privacyContainer;

  @NonNull
  public final TextView privacyPolicyTextView;

  @NonNull
  public final RecyclerView privacyRecyclerView;

  @NonNull
  public final ImageButton resultBackBtn;

  @NonNull
  public final AppCompatButton startButton;

  /**
   * agreeAndUse, exit and startButton share the type AppCompatButton, so swapping their arguments
   * in bind would compile but bind the wrong buttons.
   */
  private FragmentGuideBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton agreeAndUse, @NonNull AppCompatButton exit,
      @NonNull LinearLayout privacyContainer, @NonNull TextView privacyPolicyTextView,
      @NonNull RecyclerView privacyRecyclerView, @NonNull ImageButton resultBackBtn,
      @NonNull AppCompatButton startButton) {
    this.rootView = rootView;
    this.agreeAndUse = agreeAndUse;
    this.exit = exit;
    this.privacyContainer = privacyContainer;
    this.privacyPolicyTextView = privacyPolicyTextView;
    this.privacyRecyclerView = privacyRecyclerView;
    this.resultBackBtn = resultBackBtn;
    this.startButton = startButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static FragmentGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root stays detached and without container layout params.
    return inflate(inflater, null, false);
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static FragmentGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, because with true it would hand back the parent rather than
    // the ConstraintLayout that bind casts.
    View root = inflater.inflate(R.layout.fragment_guide, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static FragmentGuideBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup, so when the block is left early it names the first view
    // that was not found.
    missingId: {
      id = R.id.agreeAndUse;
      AppCompatButton agreeAndUse = ViewBindings.findChildViewById(rootView, id);
      if (agreeAndUse == null) {
        break missingId;
      }

      id = R.id.exit;
      AppCompatButton exit = ViewBindings.findChildViewById(rootView, id);
      if (exit == null) {
        break missingId;
      }

      id = R.id.privacyContainer;
      LinearLayout privacyContainer = ViewBindings.findChildViewById(rootView, id);
      if (privacyContainer == null) {
        break missingId;
      }

      id = R.id.privacyPolicyTextView;
      TextView privacyPolicyTextView = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyTextView == null) {
        break missingId;
      }

      // The RecyclerView is only looked up here; nothing in this class sets an adapter or layout
      // manager on it.
      id = R.id.privacyRecyclerView;
      RecyclerView privacyRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (privacyRecyclerView == null) {
        break missingId;
      }

      // resultBackBtn is also an id in fragment_analysis_result. The lookup stays within this
      // rootView's tree, so the two cannot be confused.
      id = R.id.resultBackBtn;
      ImageButton resultBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (resultBackBtn == null) {
        break missingId;
      }

      id = R.id.startButton;
      AppCompatButton startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      // If the root is not a ConstraintLayout, this cast throws ClassCastException.
      return new FragmentGuideBinding((ConstraintLayout) rootView, agreeAndUse, exit,
          privacyContainer, privacyPolicyTextView, privacyRecyclerView, resultBackBtn, startButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing startButton, the message ends with package:id/startButton.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
