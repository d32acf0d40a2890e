package me.dm7.barcodescanner.zxing;

public final class R {
  private R() {}

  public static final class attr {
    public static final int borderAlpha = 0x7f030065;
    public static final int borderColor = 0x7f030066;
    public static final int borderLength = 0x7f030067;
    public static final int borderWidth = 0x7f03006a;
    public static final int cornerRadius = 0x7f030136;
    public static final int finderOffset = 0x7f0301b7;
    public static final int laserColor = 0x7f030248;
    public static final int laserEnabled = 0x7f030249;
    public static final int maskColor = 0x7f0302b5;
    public static final int roundedCorner = 0x7f030386;
    public static final int shouldScaleToFill = 0x7f03039c;
    public static final int squaredFinder = 0x7f0303b8;

    private attr() {}
  }

  public static final class color {
    public static final int viewfinder_border = 0x7f05027b;
    public static final int viewfinder_laser = 0x7f05027c;
    public static final int viewfinder_mask = 0x7f05027d;

    private color() {}
  }

  public static final class integer {
    public static final int viewfinder_border_length = 0x7f09002f;
    public static final int viewfinder_border_width = 0x7f090030;

    private integer() {}
  }

  public static final class styleable {
    public static final int BarcodeScannerView_borderAlpha = 0;
    public static final int BarcodeScannerView_borderColor = 1;
    public static final int BarcodeScannerView_borderLength = 2;
    public static final int BarcodeScannerView_borderWidth = 3;
    public static final int BarcodeScannerView_cornerRadius = 4;
    public static final int BarcodeScannerView_finderOffset = 5;
    public static final int BarcodeScannerView_laserColor = 6;
    public static final int BarcodeScannerView_laserEnabled = 7;
    public static final int BarcodeScannerView_maskColor = 8;
    public static final int BarcodeScannerView_roundedCorner = 9;
    public static final int BarcodeScannerView_shouldScaleToFill = 10;
    public static final int BarcodeScannerView_squaredFinder = 11;
    public static final int [] BarcodeScannerView = {
      0x7f030065, 0x7f030066, 0x7f030067, 0x7f03006a,
      0x7f030136, 0x7f0301b7, 0x7f030248, 0x7f030249,
      0x7f0302b5, 0x7f030386, 0x7f03039c, 0x7f0303b8
    };

    private styleable() {}
  }
}
