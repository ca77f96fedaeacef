package com.gardazo.xpos.security;

parcelable PedKcvInfo;
