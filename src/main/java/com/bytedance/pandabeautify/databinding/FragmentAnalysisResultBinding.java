/*
 * Exposes fourteen child views of the fragment_analysis_result layout as public final fields under
 * a FrameLayout root. inflate reads the layout, optionally adds it to a parent, and hands the root
 * to bind. bind looks up each id in a fixed order and stops at the first one it cannot find,
 * throwing NullPointerException with that resource name. Only when all fourteen are present does
 * it call the private constructor, so every field of a returned binding is non-null.
 */
package com.bytedance.pandabeautify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bytedance.pandabeautify.R;

/**
 * 可以使用此类初始化此布局中的视图，而无需使用 findViewById。
 * 使用 #inflate(LayoutInflater) 或 #bind(View) 创建此类的实例
 */
@SuppressWarnings("all")
public final class FragmentAnalysisResultBinding implements ViewBinding {
  // rootView: 指向布局的根视图（即fragment_analysis_result.xml的根标签FrameLayout）

  @NonNull
  private final FrameLayout rootView;

  /**
   * Each field's declared class must match, or be a superclass of, the view's class in the layout;
   * otherwise the assignment inside bind throws ClassCastException.
   */
  @NonNull
  public final RecyclerView analysisResultRecyclerView;

  @NonNull
  public final TextView analysisResultTitle;

  @NonNull
  public final LinearLayout analysisResultTitleLayout;

  @NonNull
  public final ScrollView asrResultScrollView;

  @NonNull
  public final TextView asrResultText;

  @NonNull
  public final ImageView capturedImageViewSmall;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final ImageButton resultBackBtn;

  @NonNull
  public final AppCompatButton resultCaptureBtn;

  @NonNull
  public final ImageView voiceInteractionIcon;

  @NonNull
  public final FrameLayout voiceInteractionLayout;

  @NonNull
  public final TextView voiceStatusIndicator;

  /**
   * The parameter order matches the argument order in bind. Several parameters share a type (four
   * TextViews, three FrameLayouts counting the root, two ImageViews), so swapping two of them
   * would still compile but would wire the wrong views.
   */
  private FragmentAnalysisResultBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView analysisResultRecyclerView, @NonNull TextView analysisResultTitle,
      @NonNull LinearLayout analysisResultTitleLayout, @NonNull ScrollView asrResultScrollView,
      @NonNull TextView asrResultText, @NonNull ImageView capturedImageViewSmall,
      @NonNull FrameLayout loadingOverlay, @NonNull ProgressBar loadingProgressBar,
      @NonNull TextView loadingText, @NonNull ImageButton resultBackBtn,
      @NonNull AppCompatButton resultCaptureBtn, @NonNull ImageView voiceInteractionIcon,
      @NonNull FrameLayout voiceInteractionLayout, @NonNull TextView voiceStatusIndicator) {
    this.rootView = rootView;
    this.analysisResultRecyclerView = analysisResultRecyclerView;
    this.analysisResultTitle = analysisResultTitle;
    this.analysisResultTitleLayout = analysisResultTitleLayout;
    this.asrResultScrollView = asrResultScrollView;
    this.asrResultText = asrResultText;
    this.capturedImageViewSmall = capturedImageViewSmall;
    this.loadingOverlay = loadingOverlay;
    this.loadingProgressBar = loadingProgressBar;
    this.loadingText = loadingText;
    this.resultBackBtn = resultBackBtn;
    this.resultCaptureBtn = resultCaptureBtn;
    this.voiceInteractionIcon = voiceInteractionIcon;
    this.voiceInteractionLayout = voiceInteractionLayout;
    this.voiceStatusIndicator = voiceStatusIndicator;
  }

  /**
   * The covariant return type lets callers use FrameLayout methods on the root without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * 使用 #inflate(LayoutInflater) 或 #bind(View) 创建此类的实例
   */
  @NonNull
  public static FragmentAnalysisResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout params from a container and stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  /**
   * 使用 #inflate(LayoutInflater) 或 #bind(View) 创建此类的实例
   */
  @NonNull
  public static FragmentAnalysisResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag passed to the inflater is always false, because true would make it return the
    // parent rather than the layout root bind expects.
    View root = inflater.inflate(R.layout.fragment_analysis_result, parent, false);
    if (attachToParent) {
      // Only reached with attachToParent true; a null parent here throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 使用 #inflate(LayoutInflater) 或 #bind(View) 创建此类的实例
   */
  @NonNull
  public static FragmentAnalysisResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before looking it up, so after any break, id names the view that was
    // missing.
    missingId: {
      id = R.id.analysisResultRecyclerView;
      // Lookups search the descendants of rootView, so views nested in inner containers, such as
      // text inside a scroll view, are found just as direct children are.
      RecyclerView analysisResultRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (analysisResultRecyclerView == null) {
        break missingId;
      }

      id = R.id.analysisResultTitle;
      TextView analysisResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (analysisResultTitle == null) {
        break missingId;
      }

      id = R.id.analysisResultTitleLayout;
      LinearLayout analysisResultTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (analysisResultTitleLayout == null) {
        break missingId;
      }

      id = R.id.asrResultScrollView;
      ScrollView asrResultScrollView = ViewBindings.findChildViewById(rootView, id);
      if (asrResultScrollView == null) {
        break missingId;
      }

      // asrResultText is checked only after asrResultScrollView succeeds. If both are absent, the
      // error names asrResultScrollView.
      id = R.id.asrResultText;
      TextView asrResultText = ViewBindings.findChildViewById(rootView, id);
      if (asrResultText == null) {
        break missingId;
      }

      id = R.id.capturedImageViewSmall;
      ImageView capturedImageViewSmall = ViewBindings.findChildViewById(rootView, id);
      if (capturedImageViewSmall == null) {
        break missingId;
      }

      // loadingOverlay, loadingProgressBar and loadingText are three separate lookups. The absence
      // of any one of them aborts the whole bind.
      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.loadingProgressBar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      // resultBackBtn is the same resource id used by fragment_guide. There is no clash, because
      // the search is limited to this rootView's tree.
      id = R.id.resultBackBtn;
      ImageButton resultBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (resultBackBtn == null) {
        break missingId;
      }

      id = R.id.resultCaptureBtn;
      AppCompatButton resultCaptureBtn = ViewBindings.findChildViewById(rootView, id);
      if (resultCaptureBtn == null) {
        break missingId;
      }

      id = R.id.voiceInteractionIcon;
      ImageView voiceInteractionIcon = ViewBindings.findChildViewById(rootView, id);
      if (voiceInteractionIcon == null) {
        break missingId;
      }

      id = R.id.voiceInteractionLayout;
      FrameLayout voiceInteractionLayout = ViewBindings.findChildViewById(rootView, id);
      if (voiceInteractionLayout == null) {
        break missingId;
      }

      // This is the last of the fourteen lookups; passing it means all fields are non-null.
      id = R.id.voiceStatusIndicator;
      TextView voiceStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (voiceStatusIndicator == null) {
        break missingId;
      }

      // Casting a root that is not a FrameLayout throws ClassCastException instead of the
      // missing-view error.
      return new FragmentAnalysisResultBinding((FrameLayout) rootView, analysisResultRecyclerView,
          analysisResultTitle, analysisResultTitleLayout, asrResultScrollView, asrResultText,
          capturedImageViewSmall, loadingOverlay, loadingProgressBar, loadingText, resultBackBtn,
          resultCaptureBtn, voiceInteractionIcon, voiceInteractionLayout, voiceStatusIndicator);
    }
    // For example, a missing loadingText yields a message ending in package:id/loadingText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
