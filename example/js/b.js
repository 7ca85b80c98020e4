app.B = app.A.inherit({});
