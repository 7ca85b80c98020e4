app.A = Object.inherit({});
