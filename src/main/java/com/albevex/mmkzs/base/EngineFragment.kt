/*
 * Lets Fragment inflate the layout, then in onViewCreated builds the binding B by reflection and
 * runs initView before initData, so both can use binding.
 */
package com.albevex.mmkzs.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import java.lang.reflect.ParameterizedType

/**
 * Fragment 基类：由布局创建视图，再用泛型 B 的静态 bind(View) 生成 binding
 */
abstract class EngineFragment<B : Any>(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    lateinit var binding: B

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // B is read from the direct superclass's type argument, so a subclass must extend
        // EngineFragment<SomeBinding> itself; the static bind is invoked with a null receiver.
        val bindingClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        @Suppress("UNCHECKED_CAST")
        binding = bindingClass.getMethod("bind", View::class.java).invoke(null, view) as B
        initView()
        initData()
    }

    abstract fun initView()

    abstract fun initData()
}
