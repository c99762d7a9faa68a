package io.doorbell.android;

public final class R {
  private R() {}

  public static final class dimen {
    public static final int form_side_padding = 2131165338;

    private dimen() {}
  }

  public static final class string {
    public static final int doorbell_cancel = 2131755081;

    public static final int doorbell_email_hint = 2131755082;

    public static final int doorbell_message_hint = 2131755083;

    public static final int doorbell_nps_label = 2131755084;

    public static final int doorbell_nps_score_high = 2131755085;

    public static final int doorbell_nps_score_low = 2131755086;

    public static final int doorbell_send = 2131755087;

    public static final int doorbell_sending = 2131755088;

    public static final int doorbell_title = 2131755089;

    public static final int doorbell_version = 2131755090;

    private string() {}
  }
}
