package com.gardazo.xpos.utils;

parcelable b;
