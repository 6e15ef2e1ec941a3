package com.mivorio.dev746621.app851884;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Bitmaps are decoded preferring 8-bit-per-channel ARGB.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
