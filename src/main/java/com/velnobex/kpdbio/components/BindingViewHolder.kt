package com.velnobex.kpdbio.components

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView row that keeps the data binding of its layout; the row view is the binding's root.
 */
class BindingViewHolder<T : ViewDataBinding>(val mLayoutBinding: T) : RecyclerView.ViewHolder(mLayoutBinding.root)
