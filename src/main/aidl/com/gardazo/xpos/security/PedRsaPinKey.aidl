package com.gardazo.xpos.security;

parcelable PedRsaPinKey;
