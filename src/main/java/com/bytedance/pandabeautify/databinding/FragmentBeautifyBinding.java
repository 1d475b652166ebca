/*
 * Binds the fragment_beautify layout: a ConstraintLayout root holding a back ImageButton, a camera
 * PreviewView, a capture AppCompatButton, an ImageView, a TextView and the app's WaveScannerView.
 * inflate builds the tree and passes its root to bind. bind resolves the six ids in declaration
 * order and constructs the binding only when all six are found. Any absent id ends the lookup
 * early with a NullPointerException naming it.
 */
package com.bytedance.pandabeautify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bytedance.pandabeautify.R;
import com.bytedance.pandabeautify.utils.WaveScannerView;

/**
 * 此类持有布局`fragment_beautify`中所有带有ID的视图的引用。
 * 无需通过findViewById就可以访问视图控件。
 * 需要#inflate(LayoutInflater)或#bind(View)创建此类的实例。
 * --------------------------------------------------------------------------------------------------------------
 * 1、本布局对应绑定类的rootView（根视图）是ConstraintLayout
 * 2、这里的inflate()函数：
 * 将XML布局转换为View对象，就是把XML标签变成屏幕可显示的View实例。
 * LayoutInflater是抽象类，不能直接new，一般通过 LayoutInflater.from(context) 获取。
 * 3、attachToRoot 为 true 时，把创建出的根视图加入传入的容器。
 * 4、这里的bind函数：
 * 在rootView中按控件id查找各子视图，全部找到后创建绑定类实例。
 */
@SuppressWarnings("all")
public final class FragmentBeautifyBinding implements ViewBinding {
  /**
   * rootView 是 ViewBinding 生成的绑定类的核心成员，其本质是 bind(View rootView) 方法的参数。
   * 既为了绑定布局文件对应的根视图，提供所有子视图绑定的基础。
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like the other fields, this is assigned once in the constructor and cannot be null on an
   * instance returned by bind.
   */
  @NonNull
  public final ImageButton backBtn;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final AppCompatButton captureBtn;

  @NonNull
  public final ImageView capturedImageView;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final WaveScannerView waveScannerView;

  /**
   * The argument types overlap through inheritance: ImageButton is an ImageView and
   * AppCompatButton is a TextView. Swapping backBtn with capturedImageView, or captureBtn with
   * resultText, would therefore still compile, so keep this order aligned with the call in bind.
   */
  private FragmentBeautifyBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backBtn, @NonNull PreviewView cameraPreview,
      @NonNull AppCompatButton captureBtn, @NonNull ImageView capturedImageView,
      @NonNull TextView resultText, @NonNull WaveScannerView waveScannerView) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.cameraPreview = cameraPreview;
    this.captureBtn = captureBtn;
    this.capturedImageView = capturedImageView;
    this.resultText = resultText;
    this.waveScannerView = waveScannerView;
  }

  /**
   * getRoot() ： 返回绑定类对应的布局文件根元素，即下面的ConstraintLayout rootView
   * 注解@NonNull的作用是标注“这个方法返回的rootView 不为空”。
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static FragmentBeautifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no container and no attachment, so the root has no container layout params
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  /**
   * 加载 R.layout.fragment_beautify；attachToRoot 为 true 时把根视图加入 container，
   * 此时 container 不能为 null。
   */
  @NonNull
  public static FragmentBeautifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, boolean attachToRoot) {
    // The inflater always gets false, because with true it would return container instead of the
    // inflated ConstraintLayout that bind casts.
    View root = inflater.inflate(R.layout.fragment_beautify, container, false);
    if (attachToRoot) {
      container.addView(root);
    }
    return bind(root);
  }

  /**
   * 在 rootView 中按 id 查找各子视图，任一缺失时抛出带资源名称的 NullPointerException。
   */
  @NonNull
  public static FragmentBeautifyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the lookup in progress, so a break leaves it pointing at the first missing view;
    // later ids are never checked.
    missingId: {
      id = R.id.backBtn;
      ImageButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      // The snake_case id camera_preview maps to the field cameraPreview, while the other ids here
      // already match their field names.
      id = R.id.camera_preview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.captureBtn;
      AppCompatButton captureBtn = ViewBindings.findChildViewById(rootView, id);
      if (captureBtn == null) {
        break missingId;
      }

      id = R.id.capturedImageView;
      ImageView capturedImageView = ViewBindings.findChildViewById(rootView, id);
      if (capturedImageView == null) {
        break missingId;
      }

      id = R.id.resultText;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.waveScannerView;
      // The generic lookup infers WaveScannerView from this declaration. The layout must use that
      // class, or a subclass, for this id, or the assignment throws ClassCastException.
      WaveScannerView waveScannerView = ViewBindings.findChildViewById(rootView, id);
      if (waveScannerView == null) {
        break missingId;
      }

      // A root of any class other than ConstraintLayout fails this cast with ClassCastException.
      return new FragmentBeautifyBinding((ConstraintLayout) rootView, backBtn, cameraPreview, captureBtn, capturedImageView, resultText, waveScannerView);
    }

    // For example, if waveScannerView is absent, the message ends with package:id/waveScannerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
