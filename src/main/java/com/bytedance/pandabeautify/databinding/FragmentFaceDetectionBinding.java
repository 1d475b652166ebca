/*
 * Binds the fragment_face_detection layout, a ConstraintLayout root with eight child views: a back
 * button, a camera preview, a progress bar, an indicator image and four TextViews. inflate builds
 * the tree without attaching it, adds it to a parent on request, then calls bind. bind looks up
 * the ids in order and returns a binding only when every view is present; otherwise it throws
 * NullPointerException with the first missing resource name.
 */
package com.bytedance.pandabeautify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bytedance.pandabeautify.R;

/**
 * 可以使用此类初始化此布局中的视图，而无需使用findViewById。
 * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
 */
@SuppressWarnings("all")
public final class FragmentFaceDetectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * All eight child fields are public final, set once by the private constructor, and never null
   * on a returned binding.
   */
  @NonNull
  public final ImageButton backBtn;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final ProgressBar detectionProgress;

  @NonNull
  public final TextView detectionResultText;

  @NonNull
  public final ImageView faceFrameIndicator;

  @NonNull
  public final TextView guidanceText;

  /**
   * statusText is one of four TextView fields, along with detectionResultText, guidanceText and
   * successCounter. Their ids, not their types, tell them apart.
   */
  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView successCounter;

  /**
   * The four TextView parameters sit next to each other in several places, so reordering arguments
   * in bind would compile yet bind text to the wrong views.
   */
  private FragmentFaceDetectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backBtn, @NonNull PreviewView cameraPreview,
      @NonNull ProgressBar detectionProgress, @NonNull TextView detectionResultText,
      @NonNull ImageView faceFrameIndicator, @NonNull TextView guidanceText,
      @NonNull TextView statusText, @NonNull TextView successCounter) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.cameraPreview = cameraPreview;
    this.detectionProgress = detectionProgress;
    this.detectionResultText = detectionResultText;
    this.faceFrameIndicator = faceFrameIndicator;
    this.guidanceText = guidanceText;
    this.statusText = statusText;
    this.successCounter = successCounter;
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
  public static FragmentFaceDetectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; the caller is responsible for attaching getRoot().
    return inflate(inflater, null, false);
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static FragmentFaceDetectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater, because with true it returns the parent and
    // bind would then search the wrong tree and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_face_detection, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static FragmentFaceDetectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every step records its id before the lookup, so a break leaves id identifying the missing
    // view.
    missingId: {
      id = R.id.backBtn;
      ImageButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      // camera_preview is the same id as in fragment_beautify. Each binding searches only its own
      // root, so the two never mix.
      id = R.id.camera_preview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      // Ids here are snake_case and fields are camelCase: detection_progress becomes
      // detectionProgress, success_counter becomes successCounter.
      id = R.id.detection_progress;
      ProgressBar detectionProgress = ViewBindings.findChildViewById(rootView, id);
      if (detectionProgress == null) {
        break missingId;
      }

      id = R.id.detection_result_text;
      TextView detectionResultText = ViewBindings.findChildViewById(rootView, id);
      if (detectionResultText == null) {
        break missingId;
      }

      id = R.id.face_frame_indicator;
      ImageView faceFrameIndicator = ViewBindings.findChildViewById(rootView, id);
      if (faceFrameIndicator == null) {
        break missingId;
      }

      id = R.id.guidance_text;
      TextView guidanceText = ViewBindings.findChildViewById(rootView, id);
      if (guidanceText == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // This is the final check; reaching the constructor means all eight views exist.
      id = R.id.success_counter;
      TextView successCounter = ViewBindings.findChildViewById(rootView, id);
      if (successCounter == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException at this cast.
      return new FragmentFaceDetectionBinding((ConstraintLayout) rootView, backBtn, cameraPreview,
          detectionProgress, detectionResultText, faceFrameIndicator, guidanceText, statusText,
          successCounter);
    }
    // A missing guidance_text, for example, produces a message ending in package:id/guidance_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
