DRFP phenol 3 17 42
