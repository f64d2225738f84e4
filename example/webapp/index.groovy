// the start page: greets the signed-in user
"Hello ${userProfile.id ?: 'guest'}"
