/*
 * Holds five directory settings (forms, NSI, data load, data upload, file) as StringValue fields
 * shown with ViewType.DIR. Each field takes its caption, tooltip, required flag, pattern and error
 * text from the matching PathPar constant. Reads and writes go through getPar and setPar, which
 * pass only STR parameters on to getStringPar and setStringPar. There, a switch on the constant
 * selects the field. The getters return the same StringValue objects the switches use, so a change
 * through either route is visible through the other. Subclasses such as Path fill the values after
 * this constructor has run.
 */
package ru.ixravik.delta.psd.profile.model;

import ru.ixravik.delta.psd.profile.model.enums.PathPar;
import ru.ixravik.delta.psd.profile.model.enums.ViewType;

abstract class PathDesc extends GroupBase {

    /**
     * Each field starts with value "" from StringValue, and getStringPar returns that for a path
     * that was never set.
     */
    final StringValue pathForms = new StringValue(PathPar.FORMS.getTitle(),
                                        PathPar.FORMS.getTooltip()
                                        , PathPar.FORMS.isRequired()
                                        , ViewType.DIR
                                        , 0, false
                                        , PathPar.FORMS.getRegex()
                                        , PathPar.FORMS.getError() );

    final StringValue pathNsi = new StringValue(PathPar.NSI.getTitle(),
                                        PathPar.NSI.getTooltip()
                                        , PathPar.NSI.isRequired()
                                        , ViewType.DIR
                                        , 0, false
                                        , PathPar.NSI.getRegex()
                                        , PathPar.NSI.getError() );

    final StringValue pathDataLoad = new StringValue(PathPar.DATALOAD.getTitle()
                                            , PathPar.DATALOAD.getTooltip()
                                            , PathPar.DATALOAD.isRequired()
                                            , ViewType.DIR
                                            , 0, false
                                            , PathPar.DATALOAD.getRegex()
                                            , PathPar.DATALOAD.getError() );

    final StringValue pathDataUpload = new StringValue(PathPar.DATAUPLOAD.getTitle()
                                                , PathPar.DATAUPLOAD.getTooltip()
                                                , PathPar.DATAUPLOAD.isRequired()
                                                , ViewType.DIR
                                                , 0, false
                                                , PathPar.DATAUPLOAD.getRegex()
                                                , PathPar.DATAUPLOAD.getError() );

    final StringValue pathFile = new StringValue(PathPar.FILE.getTitle()
                                        , PathPar.FILE.getTooltip()
                                        , PathPar.FILE.isRequired()
                                        , ViewType.DIR
                                        , 0, false
                                        , PathPar.FILE.getRegex()
                                        , PathPar.FILE.getError() );

    /**
     * Field initializers run before this body, so all five values exist by the time a subclass
     * loop calls setPar.
     */
    PathDesc() {
        super();
        setTitle("Пути к каталогам");
        setTooltip("Пути к каталогам хранения, загрузки и выгрузки");
    }

    public String getPar(PathPar par) {
        // Any parameter type other than STR falls to default and reads null.
        return switch (par.getParType()) {
            case STR -> getStringPar(par);
            default -> null;
        };
    }

    public void setPar(PathPar par, String value) {
        // DAT and RND writes are ignored, so reading such a constant after setPar still gives
        // null.
        switch (par.getParType()) {
            case STR -> setStringPar(par,value);
            case DAT -> {}
            case RND -> {}
        }
    }

    public String getStringPar(PathPar par) {
        return switch (par) {
            case FORMS -> pathForms.getValue();
            case NSI -> pathNsi.getValue();
            case DATALOAD -> pathDataLoad.getValue();
            case DATAUPLOAD -> pathDataUpload.getValue();
            case FILE -> pathFile.getValue();
            // A constant with no field here reads as null, and setStringPar likewise ignores it.
            default -> null;
        };
    }

    public void setStringPar(PathPar par, String value) {
        switch (par) {
            case FORMS -> pathForms.setValue(value);
            case NSI -> pathNsi.setValue(value);
            case DATALOAD -> pathDataLoad.setValue(value);
            case DATAUPLOAD -> pathDataUpload.setValue(value);
            case FILE -> pathFile.setValue(value);
        }
    }

    /**
     * Returns the live object that the switches also use, not a copy.
     */
    public StringValue getPathForms() {
        return pathForms;
    }

    public StringValue getPathNsi() {
        return pathNsi;
    }

    public StringValue getPathDataLoad() {
        return pathDataLoad;
    }

    public StringValue getPathDataUpload() {
        return pathDataUpload;
    }

    public StringValue getPathFile() {
        return pathFile;
    }
}
