/*
 * Connects the mode-choose fragment layout to typed view references. The inflate overloads build
 * the view tree from R.layout.fragment_mode_choose and pass its root to bind. bind finds each of
 * the nine required children by ID and hands them to the private constructor. The constructor is
 * reached only through bind after every lookup has succeeded, so an existing binding never holds a
 * null view; a missing view instead ends bind with an exception.
 */
package com.bytedance.pandabeautify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bytedance.pandabeautify.R;

public final class FragmentModeChooseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout guideContent;

  @NonNull
  public final ConstraintLayout heavyBeautifyAnalysisBtn;

  @NonNull
  public final TextView heavyBeautifyAnalysisText;

  @NonNull
  public final ConstraintLayout lightBeautifyAnalysisBtn;

  @NonNull
  public final TextView lightBeautifyAnalysisText;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final ConstraintLayout skinAnalysisBtn;

  @NonNull
  public final TextView skinAnalysisText;

  @NonNull
  public final Guideline verticalGuideline;

  /**
   * Private, so bind is the only caller and every argument has already been checked for null.
   */
  private FragmentModeChooseBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout guideContent, @NonNull ConstraintLayout heavyBeautifyAnalysisBtn,
      @NonNull TextView heavyBeautifyAnalysisText, @NonNull ConstraintLayout lightBeautifyAnalysisBtn,
      @NonNull TextView lightBeautifyAnalysisText, @NonNull TextView privacyPolicy,
      @NonNull ConstraintLayout skinAnalysisBtn, @NonNull TextView skinAnalysisText,
      @NonNull Guideline verticalGuideline) {
    this.rootView = rootView;
    this.guideContent = guideContent;
    this.heavyBeautifyAnalysisBtn = heavyBeautifyAnalysisBtn;
    this.heavyBeautifyAnalysisText = heavyBeautifyAnalysisText;
    this.lightBeautifyAnalysisBtn = lightBeautifyAnalysisBtn;
    this.lightBeautifyAnalysisText = lightBeautifyAnalysisText;
    this.privacyPolicy = privacyPolicy;
    this.skinAnalysisBtn = skinAnalysisBtn;
    this.skinAnalysisText = skinAnalysisText;
    this.verticalGuideline = verticalGuideline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentModeChooseBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to build layout params from, so the root's
    // layout_ attributes from XML are not applied until the view is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentModeChooseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false, so the parent only supplies layout params and the returned
    // view is the layout root rather than the parent. When attachToParent is true, the code
    // attaches the view itself and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_mode_choose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentModeChooseBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing child view.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the view that
    // failed. For example, if heavyBeautifyAnalysisBtn is missing, the block exits at that check
    // and the later seven views are never looked up.
    missingId: {
      id = R.id.guideContent;
      LinearLayout guideContent = ViewBindings.findChildViewById(rootView, id);
      if (guideContent == null) {
        break missingId;
      }

      id = R.id.heavyBeautifyAnalysisBtn;
      ConstraintLayout heavyBeautifyAnalysisBtn = ViewBindings.findChildViewById(rootView, id);
      if (heavyBeautifyAnalysisBtn == null) {
        break missingId;
      }

      id = R.id.heavyBeautifyAnalysisText;
      TextView heavyBeautifyAnalysisText = ViewBindings.findChildViewById(rootView, id);
      if (heavyBeautifyAnalysisText == null) {
        break missingId;
      }

      id = R.id.lightBeautifyAnalysisBtn;
      ConstraintLayout lightBeautifyAnalysisBtn = ViewBindings.findChildViewById(rootView, id);
      if (lightBeautifyAnalysisBtn == null) {
        break missingId;
      }

      id = R.id.lightBeautifyAnalysisText;
      TextView lightBeautifyAnalysisText = ViewBindings.findChildViewById(rootView, id);
      if (lightBeautifyAnalysisText == null) {
        break missingId;
      }

      id = R.id.privacyPolicy;
      TextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.skinAnalysisBtn;
      ConstraintLayout skinAnalysisBtn = ViewBindings.findChildViewById(rootView, id);
      if (skinAnalysisBtn == null) {
        break missingId;
      }

      id = R.id.skinAnalysisText;
      TextView skinAnalysisText = ViewBindings.findChildViewById(rootView, id);
      if (skinAnalysisText == null) {
        break missingId;
      }

      id = R.id.verticalGuideline;
      Guideline verticalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (verticalGuideline == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned views.
      return new FragmentModeChooseBinding((ConstraintLayout) rootView, guideContent,
          heavyBeautifyAnalysisBtn, heavyBeautifyAnalysisText, lightBeautifyAnalysisBtn,
          lightBeautifyAnalysisText, privacyPolicy, skinAnalysisBtn, skinAnalysisText,
          verticalGuideline);
    }
    // getResourceName turns the numeric ID into its package:type/name form so the message names
    // the view. It throws Resources.NotFoundException if the ID is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
