// Stand-in of a neighbouring module: tuples with public fields.
package kd.wtc.wtbs.common.util;

import java.io.Serializable;

public class Tuples {

    private Tuples() {
    }

    public static class Tuple2<A, B> implements Serializable {
        private static final long serialVersionUID = 1L;
        public final A item1;
        public final B item2;

        public Tuple2(A item1, B item2) {
            this.item1 = item1;
            this.item2 = item2;
        }

        @Override
        public String toString() {
            return "(" + item1 + ", " + item2 + ')';
        }
    }
}
