app.C = app.B.inherit({});
