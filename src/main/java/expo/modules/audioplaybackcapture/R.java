package expo.modules.audioplaybackcapture;

public final class R {

  private R() {}

  public static final class id {

    private id() {}

    public static int note_taker_stop = 0x7f0a018a;
    public static int note_taker_pause_resume = 0x7f0a0189;
    public static int note_taker_title = 0x7f0a018b;
    public static int note_taker_transcript = 0x7f0a018c;
    public static int note_taker_highlight = 0x7f0a0188;
  }

  public static final class layout {

    private layout() {}

    public static int notification_note_taker = 0x7f0d007d;
  }

}
