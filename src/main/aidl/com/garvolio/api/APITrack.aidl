package com.garvolio.api;

parcelable APITrack;
