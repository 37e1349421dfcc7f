package kd.bos.form;

/** Stand-in for the platform's OpenStyle: where and how a form page is opened. */
public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
