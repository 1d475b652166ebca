/*
 * Gives typed access to the activity_main layout. inflate turns R.layout.activity_main into a view
 * tree, optionally adds it to a parent, and passes the root to bind. bind finds the
 * fragment_container FrameLayout and builds the binding only when that view exists. Callers then
 * read fragmentContainer directly and take the CoordinatorLayout root from getRoot.
 */
package com.bytedance.pandabeautify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bytedance.pandabeautify.R;

/**
 * 可以使用此类访问布局中的视图，而无需使用findViewById。
 * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
 */
@SuppressWarnings("all")
public final class ActivityMainBinding implements ViewBinding {

  // 指向布局的根视图（View）
  // rootView（CoordinatorLayout）是布局(R.layout.activity_main)的根容器，
  // 是 ViewBinding 生成的绑定类的核心成员
  @NonNull
  private final CoordinatorLayout rootView;

  // 为 Fragment 提供容器（FrameLayout），是 ViewBinding 生成的绑定类的核心成员之一
  @NonNull
  public final FrameLayout fragmentContainer;

  // 构造函数
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout fragmentContainer) {
    // The constructor is private, so bind is the only caller and both references arrive already
    // checked non-null.
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  /**
   * 获取本布局对应的标签的根容器
   */
  // 重写了ViewBinding的getRoot()方法，返回布局文件的根视图。
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * 使用#inflate(LayoutInflater)或#bind(View)创建此类的实例
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false mean the root gets no container layout params and is not attached;
    // the caller must add getRoot() itself.
    return inflate(inflater, null, false);
  }

  /**
   * 此处函数是加载并填充XML布局
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag passed to the inflater is always false, because with true the inflater would
    // return the parent instead of the layout root that bind needs. The parent, when given, only
    // supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // attachToParent set to true needs a non-null parent; with null, this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  // 查找子视图并创建 ActivityMainBinding 对象
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the last id tried, so leaving the block through break leaves id naming the
    // view that was not found.
    missingId: {
      // 使用布局里FrameLayout控件的唯一id：fragment_container,接下来就是放置 Fragments 的位置。
      // fragment_container 是对应的布局文件（layout）下的控件的id
      id = R.id.fragment_container;
      // 使用ViewBindings这个工具类去获取对应布局下的 fragment_container（FrameLayout）
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      // 没找到该控件
      if (fragmentContainer == null) {
        // 找不到控件时跳出，抛出带具体id名称的异常
        break missingId;
      }

      // rootView是 activity_main 布局的根容器，强制类型转换为（CoordinatorLayout）
      return new ActivityMainBinding((CoordinatorLayout) rootView, fragmentContainer);
    }
    // getResourceName turns the numeric id into the package:id/fragment_container form used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException：空指针异常
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
