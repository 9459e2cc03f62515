/**
 * Declares the jcommon module; only the packages listed here, under com.keypoint and org.jfree,
 * are readable by other modules, and any others stay internal.
 */
module jcommon {
    exports com.keypoint;
    exports org.jfree;
    exports org.jfree.base;
    exports org.jfree.base.config;
    exports org.jfree.base.log;
    exports org.jfree.base.modules;
    exports org.jfree.date;
    exports org.jfree.io;
    exports org.jfree.layout;
    exports org.jfree.resources;
    exports org.jfree.text;
    exports org.jfree.threads;
    exports org.jfree.ui;
    exports org.jfree.ui.about;
    exports org.jfree.ui.about.resources;
    exports org.jfree.ui.action;
    exports org.jfree.ui.tabbedui;
    exports org.jfree.util;
}
