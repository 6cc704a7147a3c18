package Com.My.AI.SEE;

public final class R {
    public static final class attr {
        public static final int civ_border_color=0x7f010000;
        public static final int civ_border_overlay=0x7f010001;
        public static final int civ_border_width=0x7f010002;
        public static final int civ_circle_background_color=0x7f010003;
    }
    public static final class color {
        public static final int colorAccent=0x7f020000;
        public static final int colorControlHighlight=0x7f020001;
        public static final int colorControlNormal=0x7f020002;
        public static final int colorPrimary=0x7f020003;
        public static final int colorPrimaryDark=0x7f020004;
    }
    public static final class drawable {
        public static final int app_icon=0x7f030000;
        public static final int bot=0x7f030001;
        public static final int default_image=0x7f030002;
        public static final int hhkchcccbn_1=0x7f030003;
        public static final int jsjdjdjdhdj=0x7f030004;
        public static final int lllll=0x7f030005;
        public static final int reload=0x7f030006;
        public static final int send=0x7f030007;
    }
    public static final class id {
        public static final int circleimageview1=0x7f040000;
        public static final int circleimageview2=0x7f040001;
        public static final int circleimageview3=0x7f040002;
        public static final int edittext1=0x7f040003;
        public static final int imageview1=0x7f040004;
        public static final int imageview2=0x7f040005;
        public static final int linear=0x7f040006;
        public static final int linear1=0x7f040007;
        public static final int linear2=0x7f040008;
        public static final int linear3=0x7f040009;
        public static final int linear4=0x7f04000a;
        public static final int linear5=0x7f04000b;
        public static final int linear6=0x7f04000c;
        public static final int linear7=0x7f04000d;
        public static final int listview1=0x7f04000e;
        public static final int textview1=0x7f04000f;
        public static final int textview2=0x7f040010;
        public static final int textview3=0x7f040011;
        public static final int textview4=0x7f040012;
        public static final int textview6=0x7f040013;
    }
    public static final class layout {
        public static final int aval=0x7f050000;
        public static final int chat=0x7f050001;
        public static final int main=0x7f050002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
        public static final int FullScreen=0x7f070001;
        public static final int NoActionBar=0x7f070002;
        public static final int NoStatusBar=0x7f070003;
    }
    public static final class styleable {
        public static final int[] CircleImageView={
            R.attr.civ_border_color,R.attr.civ_border_overlay,R.attr.civ_border_width,R.attr.civ_circle_background_color
        };
        public static final int CircleImageView_civ_border_color=0;
        public static final int CircleImageView_civ_border_overlay=1;
        public static final int CircleImageView_civ_border_width=2;
        public static final int CircleImageView_civ_circle_background_color=3;
    }
}
