// Stand-in of the platform: what a form calls back when a form it opened is closed.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
}
