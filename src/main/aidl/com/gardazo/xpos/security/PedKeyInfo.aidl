package com.gardazo.xpos.security;

parcelable PedKeyInfo;
