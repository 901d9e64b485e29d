package com.melsanor.model;

class ImageView {
}
